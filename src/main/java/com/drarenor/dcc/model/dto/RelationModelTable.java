/*
 * Records that a table belongs to a model, with a model type.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

/**
 * 模型包含的表
 */
@Data
public class RelationModelTable {

    private Long modelId;

    private Long tableId;

    private Integer modelType;
}
