/*
 * Pairs a source table and field with a target table and field, plus a flag.
 */
package com.drarenor.dcc.core.entity.model;

import lombok.Data;

@Data
public class ModelMirrorMapping {
    private String srcTable;
    private String srcField;
    private String targetTable;
    private String targetField;
    /**
     * Primitive boolean, so defaults to false; Lombok names its getter isUsed.
     */
    private boolean used;
}
