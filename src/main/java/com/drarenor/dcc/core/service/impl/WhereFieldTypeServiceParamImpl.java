/*
 * Turns a raw filter value into the right-hand SQL text of a WHERE condition, chosen by operator
 * and field data type. Integer, float and boolean values in the default operators are written as
 * given, while other values are escaped and quoted. The Oracle variants wrap time and date values
 * in TO_DATE with a YYYY-MM-DD mask. Range values arrive as one string with '#' between the
 * bounds, and the class holds no state.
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

public class WhereFieldTypeServiceParamImpl implements WhereFieldTypeService {

    @Override
    public String in(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, String whereValueFmt,EscapeQueryCharsFunction escapeCharsFunction) {
        // The parentheses make the result usable directly after IN; the list inside comes from
        // handlerArrayParam.
        return "(" + handlerArrayParam(value, dataType, whereValueFmt,escapeCharsFunction) + ")";
    }

    @Override
    public String like(String value, String operator,EscapeQueryCharsFunction escapeCharsFunction) {
        // The value is escaped once and reused for all three shapes. The default is a contains
        // match. An operator containing "start" gives 'ab%' for value ab, and one containing "end"
        // gives '%ab'. "start" is tested first, so an operator containing both words gets the
        // prefix form. A null operator keeps the contains form, because StringUtils.contains
        // returns false for null.
        String escaped = escapeCharsFunction.escapeChars(value);
        String whereValue = "'%" + escaped + "%'";
        if (StringUtils.contains(operator, "start")) {
            whereValue = "'" + escaped + "%'";
        } else if (StringUtils.contains(operator, "end")) {
            whereValue = "'%" + escaped + "'";
        }
        return whereValue;
    }

    @Override
    public String between(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType) {
        // Each '#'-separated bound is handled on its own and the bounds are joined with AND. For
        // example, "1#10" on a numeric type gives 1 AND 10, and "a#b" on a string gives 'a' AND
        // 'b'. Quotes inside a bound are doubled here rather than passed to an escape function. A
        // value without '#' yields a single operand and no AND.
        return Arrays.stream(value.split("#")).map(s -> {
            if (dataType.equals(Constants.FIELD_TYPE_STRING) || dataType.equals(Constants.FIELD_TYPE_TIME) || dataType.equals(Constants.FIELD_TYPE_DATE)) {
                return "'" + s.replace("'", "''") + "'";
            } else {
                return s;
            }
        }).collect(Collectors.joining(" AND "));
    }

    @Override
    public String betweenOracle(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, EscapeQueryCharsFunction escapeCharsFunction) {
        // Time and date bounds both become TO_DATE calls with a day-level mask, so any time-of-day
        // part in the value has to fit that mask.
        if (dataType.equals(Constants.FIELD_TYPE_TIME) || dataType.equals(Constants.FIELD_TYPE_DATE)) {
            return Arrays.stream(value.split("#")).map(s -> {
                return "TO_DATE('" + escapeCharsFunction.escapeChars(s) + "', 'YYYY-MM-DD')";
            }).collect(Collectors.joining(" AND "));
        } else {
            return Arrays.stream(value.split("#")).map(s -> {
                if (dataType.equals(Constants.FIELD_TYPE_STRING)) {
                    return "'" + escapeCharsFunction.escapeChars(s) + "'";
                } else {
                    return s;
                }
            }).collect(Collectors.joining(" AND "));
        }
    }

    @Override
    public String defaultOperator(String value, Integer fieldType, String whereValueFmt,EscapeQueryCharsFunction escapeCharsFunction) {
        String whereValue;
        // Objects.equals tolerates a null fieldType, which then falls into the formatted branch.
        // whereValueFmt is filled with the escaped value through String.format, so it needs one %s
        // placeholder.
        if (Objects.equals(fieldType, Constants.FIELD_TYPE_INT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_FLOAT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_BOOL)) {
            whereValue = value;
        } else {
            whereValue = String.format(whereValueFmt,escapeCharsFunction.escapeChars(value));
        }
        return whereValue;
    }

    @Override
    public String defaultOperatorOracle(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeCharsFunction) {
        String whereValue;
        // Unlike defaultOperator, this ignores whereValueFmt. Time and date values become TO_DATE
        // calls, and every other non-numeric type is wrapped in single quotes after escaping.
        if (Objects.equals(fieldType, Constants.FIELD_TYPE_INT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_FLOAT)
                || Objects.equals(fieldType, Constants.FIELD_TYPE_BOOL)) {
            whereValue = value;
        } else if (Objects.equals(fieldType, Constants.FIELD_TYPE_TIME) || Objects.equals(fieldType, Constants.FIELD_TYPE_DATE)) {
            whereValue = String.format("TO_DATE('%s', 'YYYY-MM-DD')", escapeCharsFunction.escapeChars(value));
        } else {
            whereValue = String.format("'%s'", escapeCharsFunction.escapeChars(value));
        }
        return whereValue;
    }
}
