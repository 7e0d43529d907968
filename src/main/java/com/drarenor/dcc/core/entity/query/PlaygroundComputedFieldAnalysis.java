package com.drarenor.dcc.core.entity.query;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 计算字段公式解析结果
 */
@Data
@AllArgsConstructor
public class PlaygroundComputedFieldAnalysis {
    /**
     * 转换后的sql
     */
    private String expression;
    /**
     * 公式用到的字段
     */
    private List<String> fields;
}
