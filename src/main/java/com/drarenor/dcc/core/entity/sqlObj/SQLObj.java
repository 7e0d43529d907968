/*
 * One entry of the SQL template. A single class serves tables, select fields with alias, grouping
 * expression and select position, sort items and conditions, so any one entry may use only some of
 * its fields. fieldDefaultValue marks a field kept out of grouping.
 */
package com.drarenor.dcc.core.entity.sqlObj;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * sql模板中的表、字段、排序与条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SQLObj {
    private String tableName;
    private String fieldName;
    private String fieldAlias;
    /**
     * 分组表达式
     */
    private String fieldGroup;
    /**
     * 字段在select中的位置, 从1开始
     */
    private Integer fieldIndex;
    /**
     * 是否使用默认值, 默认值不参与分组
     */
    private boolean fieldDefaultValue;
    private String orderField;
    private String orderAlias;
    private String orderDirection;
    private String whereField;
    private String whereAlias;
    private String whereTermAndValue;
}
