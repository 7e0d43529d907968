package com.drarenor.dcc.core.entity.query;

import lombok.Data;

/**
 * 聚合方式
 */
@Data
public class Aggregator {
    /**
     * 聚合函数, 如 sum, count, avg
     */
    private String function;
    /**
     * 是否去重
     */
    private boolean distinct;
}
