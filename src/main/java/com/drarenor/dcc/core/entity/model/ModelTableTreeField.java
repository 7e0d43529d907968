/*
 * One field in the table tree, by code and path-qualified key.
 */
package com.drarenor.dcc.core.entity.model;

import lombok.Data;

@Data
public class ModelTableTreeField {
    private String code;
    /**
     * 表路径__字段编码
     */
    private String field;
}
