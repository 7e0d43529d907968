/*
 * Handles filters whose value names other fields instead of constants. "#"-separated keys are
 * looked up in fieldMap and replaced by each field's SQL expression. The like and comparison
 * operators return the value as given, with no escaping or quoting, and the dataType and escaper
 * arguments are not used.
 */
package com.drarenor.dcc.core.service.impl;

import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.service.EscapeQueryCharsFunction;
import com.drarenor.dcc.core.service.WhereFieldTypeService;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * @description 筛选字段类型/字段
 */
public class WhereFieldTypeServiceFieldImpl implements WhereFieldTypeService{

    @Override
    public String in(String value, Map<String, PlaygroundBaseField> fieldMap,Integer dataType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        // Every key must exist in fieldMap; a missing key makes get return null and the getSql
        // call throws NullPointerException. Example: "f1#f2" gives "(sql1,sql2)".
        String fields = Arrays.stream(value.split("#")).map(s -> {
                    return fieldMap.get(s).getSql();
                })
                .collect(Collectors.joining(","));
        return "(" + fields + ")";
    }

    @Override
    public String like(String value, String operator, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        // The value is used unchanged, without wildcards.
        return value;
    }

    @Override
    public String between(String value, Map<String, PlaygroundBaseField> fieldMap,Integer dataType) {
        // Two keys give "sql1 AND sql2", the two bounds of the range.
        return Arrays.stream(value.split("#")).map(s -> {
                    return fieldMap.get(s).getSql();
                })
                .collect(Collectors.joining(" AND "));
    }

    @Override
    public String betweenOracle(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        return Arrays.stream(value.split("#")).map(s -> {
                    return fieldMap.get(s).getSql();
                })
                .collect(Collectors.joining(" AND "));
    }

    @Override
    public String defaultOperator(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        return value;
    }

    @Override
    public String defaultOperatorOracle(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        return value;
    }
}
