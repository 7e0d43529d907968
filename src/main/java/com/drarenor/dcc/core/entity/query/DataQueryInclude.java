package com.drarenor.dcc.core.entity.query;

import java.util.Map;

import lombok.Data;

/**
 * 模型中查询方案表的子查询
 */
@Data
public class DataQueryInclude {
    /**
     * 表路径 -> 子查询sql
     */
    private Map<String, String> querySqls;
    /**
     * 表路径 -> (字段 -> 别名)
     */
    private Map<String, Map<String, String>> queryFieldAliasMap;
}
