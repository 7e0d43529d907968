/*
 * Describes one join between a source table field and a target table field within a model, with an
 * optional filter and logical value.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

@Data
public class ModelLink {

    private Long id;

    private Long modelId;

    private Long sourceTable;

    private String sourceField;

    private Long targetTable;

    private String targetField;

    private String filter;

    private String logical;

    /**
     * Defaults to "inner" when no join type is set.
     */
    private String unionType = "inner";
}
