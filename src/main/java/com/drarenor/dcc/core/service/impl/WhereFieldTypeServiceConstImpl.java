/*
 * Renders a filter value that is a literal constant into SQL text for each operator. Numbers and
 * booleans stay bare, text is quoted through whereValueFmt or explicit quotes, and the Oracle
 * variants wrap time and date values in TO_DATE. Most methods pass values through the caller's
 * escaper; between instead doubles single quotes itself.
 */
package com.drarenor.dcc.core.service.impl;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.service.EscapeQueryCharsFunction;
import com.drarenor.dcc.core.service.WhereFieldTypeService;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 筛选字段类型/常量
 */
public class WhereFieldTypeServiceConstImpl implements WhereFieldTypeService{
    @Override
    public String in(String value, Map<String, PlaygroundBaseField> fieldMap,Integer dataType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        // Wraps the formatted list in parentheses. For an int field, "1,2,3" gives "(1,2,3)".
        return "(" + handlerArrayParam(value, dataType, whereValueFmt, escapeQueryCharsFunction) + ")";
    }

    @Override
    public String like(String value, String operator, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        // The value is escaped before the wildcards are added, so the % signs added here are never
        // passed to the escaper.
        String val = escapeQueryCharsFunction.escapeChars(value);
        String whereValue = "'%" + val + "%'";
        // "start" is checked before "end", so an operator containing both gets the starts-with
        // form "'val%'". Operators containing neither get "'%val%'".
        if (StringUtils.contains(operator, "start")) {
            whereValue = "'" + val + "%'";
        } else if (StringUtils.contains(operator, "end")) {
            whereValue = "'%" + val + "'";
        }
        return whereValue;
    }

    @Override
    public String between(String value, Map<String, PlaygroundBaseField> fieldMap,Integer dataType) {
        // Bounds are separated by "#" and joined with AND. For text, time and date types each
        // bound is quoted and its single quotes doubled: "O'a#b" gives "'O''a' AND 'b'", and
        // numeric "1#10" gives "1 AND 10".
        return Arrays.stream(value.split("#")).map(s -> {
                    String bound = s;
                    if (dataType.equals(Constants.FIELD_TYPE_STRING) || dataType.equals(Constants.FIELD_TYPE_TIME)
                            || dataType.equals(Constants.FIELD_TYPE_DATE)) {
                        bound = "'" + StringUtils.replace(s, "'", "''") + "'";
                    }
                    return bound;
                })
                .collect(Collectors.joining(" AND "));
    }

    @Override
    public String betweenOracle(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        // Time and date bounds are escaped and converted with TO_DATE using a year-to-seconds
        // mask, so each bound must be written in that layout.
        if (dataType.equals(Constants.FIELD_TYPE_TIME)
                || dataType.equals(Constants.FIELD_TYPE_DATE)) {
            return  Arrays.stream(value.split("#")).map(s -> {
                        return "TO_DATE('"+ escapeQueryCharsFunction.escapeChars(s) +"', 'YYYY-MM-DD HH24:MI:SS')";
                    })
                    .collect(Collectors.joining(" AND "));
        }

        // String bounds are quoted after escaping. Other types stay bare.
        return Arrays.stream(value.split("#")).map(s -> {
                    String bound = s;
                    if (dataType.equals(Constants.FIELD_TYPE_STRING) || dataType.equals(Constants.FIELD_TYPE_TIME)) {
                        bound = "'" + escapeQueryCharsFunction.escapeChars(s) + "'";
                    }
                    return bound;
                })
                .collect(Collectors.joining(" AND "));
    }

    @Override
    public String defaultOperator(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        String whereValue;
        // Numbers and booleans are escaped but never quoted.
        if (Objects.equals(fieldType, Constants.FIELD_TYPE_INT) || Objects.equals(fieldType, Constants.FIELD_TYPE_FLOAT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_BOOL)) {
            whereValue = String.format("%s", escapeQueryCharsFunction.escapeChars(value));
        } else {
            // Other types rely on whereValueFmt for their quoting.
            whereValue = String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(value));
        }
        return whereValue;
    }

    @Override
    public String defaultOperatorOracle(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        String whereValue;
        if (Objects.equals(fieldType, Constants.FIELD_TYPE_INT) || Objects.equals(fieldType, Constants.FIELD_TYPE_FLOAT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_BOOL)) {
            whereValue = String.format("%s", escapeQueryCharsFunction.escapeChars(value));
        } else {
            // Time and date values become a TO_DATE call with the same mask as betweenOracle.
            // Remaining types use whereValueFmt.
            if (Objects.equals(fieldType, Constants.FIELD_TYPE_TIME) || Objects.equals(fieldType, Constants.FIELD_TYPE_DATE)) {
                whereValue = String.format("TO_DATE('%s', 'YYYY-MM-DD HH24:MI:SS')", escapeQueryCharsFunction.escapeChars(value));
            }else{
                whereValue = String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(value));
            }
        }
        return whereValue;
    }
}
