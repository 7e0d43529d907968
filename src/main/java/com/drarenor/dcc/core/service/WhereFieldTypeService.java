/*
 * Declares how each filter operator (in, like, between and the comparisons) turns a raw filter
 * value into SQL text, with Oracle variants for between and the comparisons. The caller passes the
 * escaping rule in as an EscapeQueryCharsFunction, so each data source can supply its own. The
 * shared default handlerArrayParam formats a comma-separated list or a single value, quoting only
 * string, time and date types through whereValueFmt and leaving other types as written.
 */
package com.drarenor.dcc.core.service;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 筛选字段类型
 */
public interface WhereFieldTypeService {

    /**
     * in操作
     *
     * @param value
     * @param fieldMap
     * @param dataType
     * @param whereValueFmt
     * @param escapeQueryCharsFunction
     * @return
     */
    String in(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction);

    /**
     * like操作
     *
     * @param value
     * @param operator
     * @param escapeQueryCharsFunction
     * @return
     */
    String like(String value, String operator, EscapeQueryCharsFunction escapeQueryCharsFunction);

    /**
     * between操作
     *
     * @param value
     * @param fieldMap
     * @param dataType
     * @return
     */
    String between(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType);

    /**
     * between操作
     *
     * @param value
     * @param fieldMap
     * @param dataType
     * @param escapeQueryCharsFunction
     * @return
     */
    String betweenOracle(String value, Map<String, PlaygroundBaseField> fieldMap, Integer dataType, EscapeQueryCharsFunction escapeQueryCharsFunction);

    /**
     * =,!=,>,<,>=,<=操作
     *
     * @param value
     * @param fieldType
     * @param whereValueFmt
     * @param escapeQueryCharsFunction
     * @return
     */
    String defaultOperator(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction);


    /**
     * =,!=,>,<,>=,<=操作
     *
     * @param value
     * @param fieldType
     * @param whereValueFmt
     * @param escapeQueryCharsFunction
     * @return
     */
    String defaultOperatorOracle(String value, Integer fieldType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction);
    
    /**
     * Returns a String in both branches. whereValueFmt is a String.format pattern whose single
     * placeholder receives the escaped value, so it decides how a string, time or date value is
     * quoted.
     */
    default Object handlerArrayParam(String value, Integer dataType, String whereValueFmt, EscapeQueryCharsFunction escapeQueryCharsFunction) {
        Object whereValue;
        // A comma marks a list. Each element is handled on its own and the results are rejoined
        // with commas. Splitting drops trailing empty elements, so "a," is treated like a
        // one-element list.
        if (value.indexOf(",") != -1){
            List<String> list = Arrays.asList(value.split(","));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                // Only string, time and date types are run through the escaper and whereValueFmt.
                // Other types are appended as given.
                if (dataType.equals(Constants.FIELD_TYPE_STRING) || dataType.equals(Constants.FIELD_TYPE_TIME) || dataType.equals(Constants.FIELD_TYPE_DATE)){
                    // An element already wrapped in single quotes is trimmed and unwrapped before
                    // escaping, so it is not quoted twice. Example with fmt "'%s'" and an escaper
                    // that leaves text unchanged: value "'a', b" gives "'a',' b'".
                    if (list.get(i).trim().startsWith("'") && list.get(i).trim().endsWith("'")){
                        sb.append(String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(StringUtils.unwrap(list.get(i).trim(), "'"))));
                    }else {
                        // An element without quotes is escaped untrimmed, so the space after a
                        // comma stays inside the quoted value, as in the " b" of the example
                        // above.
                        sb.append(String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(list.get(i))));
                    }
                }else {
                    sb.append(list.get(i));
                }
                sb.append(",");
            }
            // Removes the comma appended after the last element.
            return sb.substring(0, sb.length() - 1);
        }else {
            if (dataType.equals(Constants.FIELD_TYPE_STRING) || dataType.equals(Constants.FIELD_TYPE_TIME) || dataType.equals(Constants.FIELD_TYPE_DATE)) {
                // A single value gets the same rule: surrounding quotes are removed, then the
                // value is escaped and formatted once.
                if (value.indexOf("'") != -1 && value.trim().startsWith("'") && value.trim().endsWith("'")){
                    whereValue = String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(StringUtils.unwrap(value.trim(), "'")));
                }else{
                    whereValue = String.format(whereValueFmt, escapeQueryCharsFunction.escapeChars(value));
                }
            } else {
                // Numeric and other non-text types go into the SQL unchanged, with no escaping.
                whereValue = value;
            }
            return whereValue;
        }
    }
}
