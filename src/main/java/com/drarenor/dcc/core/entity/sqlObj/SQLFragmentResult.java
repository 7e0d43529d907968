/*
 * Result of running a query: the SQL that was run, its rows as column-to-value maps, and a total
 * count.
 */
package com.drarenor.dcc.core.entity.sqlObj;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 执行结果
 */
@Data
public class SQLFragmentResult {
    private String sql;
    private List<Map<String, Object>> data;
    private Long total;
}
