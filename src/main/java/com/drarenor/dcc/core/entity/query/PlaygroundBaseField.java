/*
 * Common shape of a query field: its table__field key, name, type, SQL text, default value and
 * alias.
 */
package com.drarenor.dcc.core.entity.query;

import lombok.Data;

/**
 * 查询字段
 */
@Data
public class PlaygroundBaseField {
    /**
     * 字段: 表路径__字段编码
     */
    String field;
    String name;
    Integer dataType;
    /**
     * 字段的sql表达式
     */
    String sql;
    String defaultValue;
    String fieldAlias;
}
