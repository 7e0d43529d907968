/*
 * One having condition comparing an aggregated field with a right side that dataType marks as a
 * field when 1 and a constant otherwise; each side has its key, SQL text and aggregator.
 */
package com.drarenor.dcc.core.entity.query;

import lombok.Data;

/**
 * Having条件: aggregator(field) operator data
 */
@Data
public class PlaygroundHavingFilterChildren {
    private String field;
    private Integer fieldType;
    private String fieldSql;
    private Aggregator aggregator;
    private String operator;
    /**
     * 右值类型: 1 字段, 其他为常量
     */
    private Integer dataType;
    private String data;
    private String dataSql;
    private Aggregator dataAggregator;
}
