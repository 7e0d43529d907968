/*
 * Describes one column of a model table: its code, name, data type and primary-key flag, plus a
 * formula for computed columns; extFiled starts at 0.
 */
package com.drarenor.dcc.core.entity.model;

import lombok.Data;

@Data
public class ModelField {
    /**
     * 字段编码
     */
    private String code;
    /**
     * 字段名称
     */
    private String name;
    /**
     * 数据类型
     */
    private Integer dataType;
    /**
     * 是否主键: 1 是
     */
    private Integer primaryKey;
    /**
     * 是否计算字段: 1 是
     */
    private Integer extFiled = 0;
    /**
     * 计算字段的公式
     */
    private String expression;
}
