/*
 * Translates query definitions into SQL Server SQL text for the shared translator base class.
 * transFieldType maps column types to the app's field types, and transDateFormat turns a date
 * granularity into CONVERT/datepart/substring expressions, which the dimension and measure
 * builders then wrap in aggregates and DECIMAL casts. Filter and HAVING builders join each child
 * condition with the filter's logical operator and quote values through escapeLiteral. Paging uses
 * OFFSET/FETCH, which SQL Server only accepts after an ORDER BY, so handleSort adds one when none
 * is given. escapeQueryChars and the ESCAPE clause added in getDataBaseFilterWhereTerm work as a
 * pair for LIKE patterns.
 */
package com.drarenor.dcc.core.provider.query.sqlserver;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.constant.datasource.SqlServerSQLConstants;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.service.EscapeQueryCharsFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerSqlTranslatorProvider extends CommonSqlTranslatorProvider {
    private static final Logger log = LoggerFactory.getLogger(SqlServerSqlTranslatorProvider.class);

    @Override
    public String keywordPrefix() {
        return DataSourceTypeEnum.sqlServer.getKeywordPrefix();
    }

    @Override
    public Integer transFieldType(String fieldType) {
        // The type name is upper-cased first, so matching ignores case; any name not listed,
        // including unknown vendor types, falls through to the string type.
        fieldType = fieldType.toUpperCase();
        switch (fieldType) {
            case "CHAR":
            case "NCHAR":
            case "NTEXT":
            case "VARCHAR":
            case "NVARCHAR":
            case "TEXT":
            case "TINYTEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
            case "ENUM":
            case "XML":
                return Constants.FIELD_TYPE_STRING;
            case "DATE":
                return Constants.FIELD_TYPE_DATE;
            case "TIME":
            case "YEAR":
            case "DATETIME":
            case "DATETIME2":
            case "DATETIMEOFFSET":
                return Constants.FIELD_TYPE_TIME;
            case "INT":
            case "MEDIUMINT":
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
                return Constants.FIELD_TYPE_INT;
            case "FLOAT":
            case "DOUBLE":
            case "DECIMAL":
            case "MONEY":
            case "NUMERIC":
                return Constants.FIELD_TYPE_FLOAT;
            case "BIT":
            case "BOOLEAN":
            case "TINYINT":
                return Constants.FIELD_TYPE_BOOL;
            // In SQL Server TIMESTAMP is a row-version binary value, not a date and time, so it
            // maps to binary rather than time.
            case "TIMESTAMP":
                return Constants.FIELD_TYPE_BINARY;
            default:
                return Constants.FIELD_TYPE_STRING;
        }
    }

    @Override
    public String transDateFormat(DateGranularityEnum granularity, String originField) {
        String split = "-";
        // A null granularity gives CONVERT style 120, the full 'yyyy-mm-dd hh:mi:ss' text; the
        // NULL enum value instead returns null so callers keep the raw column through
        // StringUtils.defaultString.
        if (granularity == null) {
            return "convert(varchar," + originField + ",120)";
        }

        switch (granularity) {
            case NULL:
                return null;
            case y:
            return "CONVERT(varchar(100), datepart(yy, " + originField + "))";
            case Q:
            return "CONVERT(varchar(100), datepart(quarter, " + originField + "))";
            case M:
            return "CONVERT(varchar(100), datepart(month, " + originField + "))";
            case W:
            return "CONVERT(varchar(100), datepart(week, " + originField + "))";
            case d:
            return "CONVERT(varchar(100), datepart(day, " + originField + "))";
            case H:
                // Style 120 text has the hour at characters 12 and 13, so substring(…,12,2) yields
                // just 'hh'.
                return "substring(convert(varchar," + originField + ",120),12,2)";
            case y_Q:
                // Year and quarter are joined with '-' and the part numbers are not zero-padded,
                // so the first quarter comes out as the year followed by '-1'.
                return "CONCAT( datepart(yy, " + originField + "), '" + split + "', datepart(quarter, "
                    + originField + "))";
            case y_M:
                // The first 7 characters of style 120 are 'yyyy-mm'; lengths 13 and 16 below
                // likewise cut the text after the hour and after the minute.
                return "substring( convert(varchar," + originField + ",120),1,7)";
            case y_W:
                return "CONCAT( datepart(yy, " + originField + "), '" + split + "', datepart(week, " + originField + "))";
            case y_M_d:
            // Style 23 gives 'yyyy-mm-dd' and style 8 gives 'hh:mi:ss'.
            return "CONVERT(varchar(100), " + originField + ", 23)";
            case H_m_s:
            return "CONVERT(varchar(100), " + originField + ", 8)";
            case y_M_d_H:
                return "substring( convert(varchar," + originField + ",120),1,13)";
            case y_M_d_H_m:
                return "substring( convert(varchar," + originField + ",120),1,16)";
            default:
                return "convert(varchar," + originField + ",120)";
        }

    }

    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
        if (isPageEnable) {
            if (offset == null) {
                offset = 0;
            }
            // offset is a 1-based page number; values below 1 mean the first page
            offset = offset < 1 ? 1 : offset;
            // page number to row offset
            offset = (offset - 1) * limit;

            // Worked example: page 3 with limit 20 gives offset (3-1)*20 = 40, so rows 41 to 60
            // are returned.
            return sql + String.format(" OFFSET %d ROWS FETCH NEXT %d ROWS ONLY", offset, limit);
        } else {
            return sql;
        }

    }

    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField,
                                    String fieldAlias,
                                    Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
        String fieldName = StringUtils.EMPTY;
        // A configured default value replaces the column expression entirely, and the built object
        // is flagged with fieldDefaultValue so later steps can tell it apart.
        if (x.getDefaultValue() != null) {
            fieldName = getFieldDefaultValue(x);
        } else {
            if (Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())) {
                fieldName = StringUtils.defaultString(transDateFormat(x.getDateGranularity(), originField), originField);

                // A DATE column with no granularity would otherwise get the style 120 date-time
                // text; it is forced to 'yyyy-mm-dd' instead.
                if (Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null) {
                    fieldName = transDateFormat(DateGranularityEnum.y_M_d, originField);
                }
            } else if (!isGroupBy && Constants.FIELD_TYPE_INT.equals(x.getDataType())) {
                fieldName = String.format("CONVERT(%s, %s)", "DECIMAL(20,0)", originField);
            } else if (!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(x.getDataType())) {
                fieldName = String.format("CONVERT(%s, %s)", "DECIMAL(20,6)", originField);
            } else {
                fieldName = originField;
            }
        }

        // When a mapping is supplied the alias is looked up in it, so an alias missing from the
        // map becomes the text "null" once wrapped in the keyword prefix.
        fieldAlias = fieldAliasMapping == null ? fieldAlias : fieldAliasMapping.get(fieldAlias);
        String keywordPrefix = keywordPrefix();
        return SQLObj
            .builder()
            .fieldName(fieldName)
            .fieldAlias(keywordPrefix + fieldAlias + keywordPrefix)
            .fieldDefaultValue(x.getDefaultValue() != null)
            .build();
    }

    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField measureField, String originField,
                                   String fieldAlias,
                                   Map<String, String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = StringUtils.EMPTY;
        Aggregator aggregator = measureField.getAggregator();
        // Date and time measures are first turned into their granularity text, so any aggregate
        // below applies to that text rather than the raw column.
        if (Constants.FIELD_TYPE_TIME.equals(measureField.getDataType()) ||
            Constants.FIELD_TYPE_DATE.equals(measureField.getDataType())) {
            if (Constants.FIELD_TYPE_DATE.equals(measureField.getDataType()) && measureField.getDateGranularity() == null) {
                originField = transDateFormat(DateGranularityEnum.y_M_d, originField);
            } else {
                originField = StringUtils.defaultString(transDateFormat(measureField.getDateGranularity(), originField), originField);
            }
        }

        // With no aggregator the measure is used as a plain expression.
        if (Objects.isNull(aggregator)) {
            fieldName = originField;
        } else if (SQLConstants.DIMENSION_TYPE.contains(measureField.getDataType())) {
            fieldName = String.format(
                "%s(%s)",
                aggregator.getFunction(),
                aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        } else {
            // For avg on an integer column x the result is CONVERT(DECIMAL(20,6),
            // avg(CONVERT(DECIMAL(20,0), x))); the outer cast keeps six decimals in the average,
            // and this branch ignores the DISTINCT flag.
            if (StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")) {
                String convert = String.format(
                    "CONVERT(%s, %s)",
                    measureField.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)",
                    originField);

                String agg = String.format(
                    "%s(%s)",
                    aggregator.getFunction(),
                    convert);


                fieldName = String.format(
                    "CONVERT(%s, %s)",
                    "DECIMAL(20,6)",
                    agg);
            } else {
                // Other aggregates cast the column first, so sum of an integer column becomes
                // sum(CONVERT(DECIMAL(20,0), x)), with DISTINCT placed inside the call when set.
                String cast = String.format(
                    "CONVERT(%s, %s)",
                    measureField.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)",
                    originField);
                fieldName = String.format(
                    "%s(%s)",
                    aggregator.getFunction(),
                    aggregator.isDistinct() ? "DISTINCT " + cast : cast);
            }

        }

        // A non-blank alias argument wins; otherwise the measure's field name is used, passed
        // through the mapping when one is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias : fieldAliasMapping == null ?
            measureField.getField() : fieldAliasMapping.get(measureField.getField());

        String keywordPrefix = keywordPrefix();
        return SQLObj
            .builder()
            .fieldName(fieldName)
            .fieldAlias(keywordPrefix + fieldAlias + keywordPrefix)
            .build();
    }

    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField,
                                   String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();
        PlaygroundFilter filter = measureField.getFilter();
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();
        // Each child becomes "column term value"; the parts are joined with the parent's logical
        // operator and wrapped in parentheses, and null is returned when there are no children.
        if (!CollectionUtils.isEmpty(children) && children.size() > 0) {
            children.forEach(f -> {
                String whereTerm = transFilterTerm(f.getOperator());
                String whereValue = StringUtils.EMPTY;

                // The null and not_null operators carry no value; empty and not_empty compare
                // against the empty literal ''.
                if (StringUtils.equalsIgnoreCase(f.getOperator(), "null")) {
                    whereValue = StringUtils.EMPTY;
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")) {
                    whereValue = StringUtils.EMPTY;
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "empty")) {
                    whereValue = "''";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")) {
                    whereValue = "''";
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "in")) {
                    if (Constants.FIELD_TYPE_FLOAT.equals(measureField.getDataType())) {
                        whereValue = "(" + Arrays.asList(f.getRightValue().split(","))
                            .stream().map(str -> "N'" + escapeLiteral(str) + "'").collect(Collectors.joining(",")) + ")";
                    } else {
                        whereValue = "('" + Arrays.asList(f.getRightValue().split(","))
                            .stream().map(this::escapeLiteral).collect(Collectors.joining("','")) + "')";
                    }
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
                    // LIKE values are wrapped in % on both sides for a contains-match.
                    whereValue = "'%" + escapeLiteral(f.getRightValue()) + "%'";
                } else if (Constants.FIELD_TYPE_FLOAT.equals(measureField.getDataType())) {
                    whereValue = String.format("N'%s'", escapeLiteral(f.getRightValue()));
                } else {
                    whereValue = String.format("'%s'", escapeLiteral(f.getRightValue()));
                }


                list.add(SQLObj
                        .builder()
                        .whereField(originField)
                        .whereAlias(fieldAlias)
                        .whereTermAndValue(whereTerm + whereValue)
                        .build()
                );
            });
        }
        List<String> strList = new ArrayList<>();
        list.forEach(ele -> {
            strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue() );
        });
        return CollectionUtils.isNotEmpty(list) ? "(" + String.join(" " + getLogic(logical) + " ", strList) + ")" : null;
    }

    @Override
    public String getCubeField(ProgrammeBaseField dimension, String originField) {
        return null;
    }

    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter,
                                  List<SQLObj> measures) {
        List<String> strList = new ArrayList<>();
        String logical = filter.getLogical();
        List<PlaygroundHavingFilterChildren> children = filter.getChildren();
        if (!CollectionUtils.isEmpty(children) && children.size() > 0) {
            children.forEach(f -> {
                // The left side is always the aggregated field; a child with data type 1 compares
                // it against a second aggregated expression instead of a literal.
                String whereField = getAggregatorSql(f.getFieldSql(), f.getAggregator());
                String whereTerm = transFilterTerm(f.getOperator());
                String whereValue = StringUtils.EMPTY;
                // data type 1: compare against another aggregated field
                if (f.getDataType() == 1) {
                    whereValue = getAggregatorSql(f.getDataSql(), f.getDataAggregator());
                } else if (StringUtils.equalsIgnoreCase("count", f.getAggregator().getFunction())
                || Constants.FIELD_TYPE_FLOAT.equals(f.getFieldType())) {
                    whereValue = String.format("N'%s'", escapeLiteral(f.getData()));
                } else {
                    whereValue = String.format("'%s'", escapeLiteral(f.getData()));
                }

                strList.add(whereField + whereTerm + whereValue );
            });
        }
        return CollectionUtils.isNotEmpty(strList) ? "(" + String.join(" " + getLogic(logical) + " ", strList) + ")" : null;
    }

    @Override
    protected String getDataBaseFilterWhereTerm(PlaygroundFilter f,
                                                Map<String, PlaygroundBaseField> fieldMap,
                                                Boolean isDefault, String whereValue) {
        // 校验查询条件是否否含有转义字符
        if (StringUtils.containsIgnoreCase(f.getOperator(), "like") && whereValue.contains("\\")) {
            // SQL Server LIKE has no default escape character, so the backslashes added by
            // escapeQueryChars only escape % and _ once this clause is declared.
            whereValue += " ESCAPE '\\'";
        }
        return whereValue;
    }

    @Override
    public void handleSort(List<SQLObj> orders, Boolean enablePage) {
        // When paging is on and no sort was given, ORDER BY 1 (the first select column) is added
        // so the OFFSET/FETCH clause is valid.
        if (CollectionUtils.isEmpty(orders) && enablePage) {
            orders.add(SQLObj.builder().orderAlias("1").build());
        }
    }

    protected void handlePreQuerySqlDTO(PlaygroundQueryDTO queryDTO) {
        // A single sort entry with no direction is dropped, leaving the query without that ORDER
        // BY.
        if (CollectionUtils.isNotEmpty(queryDTO.getOrders())
            && queryDTO.getOrders().size() == 1
            && Objects.isNull(queryDTO.getOrders().get(0).getOrderDirection())) {
            queryDTO.setOrders(null);
        }
    }

    @Override
    protected String handleAfterQuerySql(PlaygroundQueryDTO queryDTO, SQLObj sqlObj) {
        // The same single-entry, no-direction sort is dropped again before the SQL is built,
        // because createPlaygroundQuerySQL reads the orders from this DTO.
        if (CollectionUtils.isNotEmpty(queryDTO.getOrders())
            && queryDTO.getOrders().size() == 1
            && Objects.isNull(queryDTO.getOrders().get(0).getOrderDirection())) {
            queryDTO.setOrders(null);
        }
        String sql = createPlaygroundQuerySQL(sqlObj, queryDTO);
        log.debug("playground生成sql:\n{}", sql);
        return sql;
    }

    @Override
    public List<String> getBooleanLegalValue() {
        return SqlServerSQLConstants.BOOL_LEGAL_VALUE;
    }

    @Override
    public String getWhereValueFmt() {
        // The N prefix makes SQL Server treat filter literals as Unicode strings.
        return "N'%s'";
    }

    @Override
    public EscapeQueryCharsFunction getEscapeCharsFunction() {
        // Exposes escapeQueryChars as the escape function, so LIKE input is escaped with the
        // backslash rules that the ESCAPE clause above expects.
        return (str) -> escapeQueryChars(str);
    }

    /**
     * 字符串字面量中的单引号转义
     *
     * @param value 原值
     * @return str
     */
    private String escapeLiteral(Object value) {
        // Single quotes are doubled so the value cannot end the literal early: it's becomes it''s;
        // a null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * sqlserver转义特殊字符
     *
     * @param s 原字符串
     * @return str
     */
    private String escapeQueryChars(String s) {
        // Blank input, including null, returns the empty string.
        if (com.drarenor.dcc.core.util.StringUtils.isBlank(s)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // These characters are part of the query syntax and must be escaped
            if (c == '\\' || c == '\'') {
                // Backslash and quote are written twice (\ becomes \\, ' becomes ''), while % and
                // _ get a leading backslash, so 50% becomes 50\% and a_b becomes a\_b.
                sb.append(c);
            }
            if (c == '%' || c == '_') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
