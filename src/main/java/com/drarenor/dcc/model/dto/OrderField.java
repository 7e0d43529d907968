/*
 * One sort key: a field and its direction.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

/**
 * 排序字段
 */
@Data
public class OrderField {

    private String field;

    /**
     * asc / desc
     */
    private String type;
}
