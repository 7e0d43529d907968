/*
 * Describes one result column by its name, display comment and numeric data type.
 */
package com.drarenor.dcc.core.entity.query;

import lombok.Data;

@Data
public class PlaygroundMeta {
    //列名
    String columnName;
    //显示名
    String columnComment;
    //数据类型
    Integer columnDataType;
}
