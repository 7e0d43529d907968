package com.drarenor.dcc.core.entity.query;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 筛选条件: 有children时为条件组, 否则为 leftValue operator rightValue
 */
@Data
public class PlaygroundFilter {
    /**
     * and / or
     */
    private String logical;
    private List<PlaygroundFilter> children = new ArrayList<>();
    private String leftValue;
    private String operator;
    /**
     * const / field / param
     */
    private String rightType;
    private String rightValue;
    /**
     * 左字段是否使用函数
     */
    private boolean fieldFunctionFlag;
    private String fieldFunctionType;
    private String functionParams;
}
