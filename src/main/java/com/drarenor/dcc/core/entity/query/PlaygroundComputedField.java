/*
 * A query field whose value comes from a formula over other fields, with the fields it uses and
 * display metadata.
 */
package com.drarenor.dcc.core.entity.query;

import java.util.List;

import lombok.Data;

/**
 * 计算字段
 */
@Data
public class PlaygroundComputedField extends PlaygroundBaseField {
    /**
     * 公式, 字段写作 [表__字段]
     */
    private String expression;
    /**
     * 公式用到的字段
     */
    private List<String> expressionFields;
    private PlaygroundMeta meta;
}
