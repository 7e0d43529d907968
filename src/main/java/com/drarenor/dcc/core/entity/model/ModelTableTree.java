/*
 * A tree node of model tables, holding child tables and its own fields.
 */
package com.drarenor.dcc.core.entity.model;

import java.util.List;

import lombok.Data;

@Data
public class ModelTableTree {
    private String code;
    private String codeName;
    private List<ModelTableTree> children;
    private List<ModelTableTreeField> tableFields;
}
