/*
 * One sort key of a query; with order custom, orderCustom lists the values in the wanted order.
 */
package com.drarenor.dcc.core.entity.query;

import java.util.List;

import lombok.Data;

/**
 * 排序字段
 */
@Data
public class PlaygroundSortField {
    private String field;
    /**
     * asc / desc / custom
     */
    private String order;
    /**
     * 自定义排序的值
     */
    private List<String> orderCustom;
}
