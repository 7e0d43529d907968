/*
 * Ties one field of one table to a link within a model.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

/**
 * 关联用到的字段
 */
@Data
public class ModelLinkField {

    private Long modelId;

    private Long modelLinkId;

    private Long tableId;

    private Long fieldId;
}
