/*
 * Turns a playground query model into Hive SQL. It maps Hive column types to internal type codes
 * and renders dimension, measure and cube expressions, using transDateFormat patterns for date
 * granularity. It builds WHERE and HAVING conditions from escaped literals, adds LIMIT/OFFSET
 * paging, and wraps the final select. Per-query state comes from get(), inherited from
 * CommonSqlTranslatorProvider: getHavingWheres and handleSort add helper select columns under
 * random aliases, and getPlaygroundQuerySQL then wraps the base SQL in an outer select of the
 * shown fields only.
 */
package com.drarenor.dcc.core.provider.query.hive;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.datasource.HiveConstants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Hive dialect of the common translator; the base class drives the query build and calls these
 * overrides for each field, filter and order.
 */
public class HiveSqlTranslatorProvider extends CommonSqlTranslatorProvider {

    /**
     * 字段别名的关键字引用符
     */
    @Override
    public String keywordPrefix() {
        // The same prefix is placed on both sides of every alias built here, so it serves as the
        // opening and the closing quote.
        return DataSourceTypeEnum.hive.getKeywordPrefix();
    }

    /**
     * Matches only bare type names after lowercasing, so a parameterised name such as
     * "decimal(10,2)" or "varchar(20)" falls to the default and is treated as a string; a null
     * type name fails on toLowerCase.
     */
    @Override
    public Integer transFieldType(String fieldType) {
        fieldType = fieldType.toLowerCase();
        switch (fieldType) {
            case "varchar":
            case "string":
            case "char":
                return Constants.FIELD_TYPE_STRING;
            case "timestamp":
                return Constants.FIELD_TYPE_TIME;
            case "date":
                return Constants.FIELD_TYPE_DATE;
            case "tinyint":
            case "smallint":
            case "int":
            case "bigint":
                return Constants.FIELD_TYPE_INT;
            case "decimal":
            case "float":
            case "double":
                return Constants.FIELD_TYPE_FLOAT;
            case "boolean":
                return Constants.FIELD_TYPE_BOOL;
            default:
                return Constants.FIELD_TYPE_STRING;
        }
    }

    /**
     * 分页SQL
     *
     * @param sql          必填，原始SQL
     * @param isPageEnable 必填，是否启用分页
     * @param offset       页码，为空时只限制条数
     * @param limit        必填，每页条数
     */
    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
        // Offset is a 1-based page number, not a row offset. Example: offset 3, limit 20 gives row
        // offset (3-1)*20 = 40, i.e. " LIMIT 20 offset 40"; an offset of 0 or below is raised to
        // page 1, giving offset 0.
        if (isPageEnable) {
            // 页面传入页码，从1开始计数
            if (offset == null) {
                return sql + " LIMIT " + limit;
            } else {
                offset = offset < 1 ? 1 : offset;
                offset = (offset - 1) * limit;
                return sql + String.format(" LIMIT %d offset %d", limit, offset);
            }
        }
        return sql;
    }

    /**
     * Picks the select expression in priority order: a configured default value, then date/time
     * formatting by granularity, else the raw column expression.
     */
    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
        String fieldName = "";

        if (x.getDefaultValue() != null) {
            fieldName = super.getFieldDefaultValue(x);
        } else if (Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())) {

            String format = this.transDateFormat(x.getDateGranularity(), null);
            // A date column with no granularity is still shown at day precision (pattern
            // yyyy-MM-dd), while a timestamp with no granularity gets no format and stays raw.
            if (Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null) {
                format = this.transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            // && binds tighter than ||, so this reads (computed field without granularity) OR (no
            // format at all); either case leaves the expression untouched.
            if (isComputedField && x.getDateGranularity() == null || format == null) {
                fieldName = originField;
            } else if (x.getDateGranularity() == DateGranularityEnum.Q) {
                // For Q and W the pattern is just "%s", so the result is the bare function call,
                // e.g. QUARTER(col).
                fieldName = String.format(format, String.format("QUARTER(%s)", originField));
            } else if (x.getDateGranularity() == DateGranularityEnum.W) {
                fieldName = String.format(format, String.format("weekofyear(%s)", originField));
            } else if (x.getDateGranularity() == DateGranularityEnum.y_Q) {
                // The y_Q template has two placeholders, filled with year and quarter, giving
                // CONCAT(YEAR(col),'-Q',QUARTER(col)).
                fieldName = String.format(format, String.format("YEAR(%s)", originField), String.format("QUARTER(%s)", originField));
            } else if (x.getDateGranularity() == DateGranularityEnum.y_W) {
                fieldName = String.format(format, String.format("YEAR(%s)", originField), String.format("weekofyear(%s)", originField));
            } else {
                // Every other granularity yields a DATE_FORMAT pattern, e.g. y_M gives
                // DATE_FORMAT(col,'yyyy-MM').
                fieldName = String.format("DATE_FORMAT(%s,'%s')", originField, format);
            }
        } else {
            fieldName = originField;
        }

        // When a mapping is supplied, the alias is always looked up in it by the incoming alias,
        // replacing the caller's value.
        fieldAlias = fieldAliasMapping == null ? fieldAlias : fieldAliasMapping.get(fieldAlias);
        String keywordPrefix = this.keywordPrefix();
        // The flag tells later steps that this column is a constant default rather than a real
        // column.
        return SQLObj.builder().fieldName(fieldName).fieldAlias(keywordPrefix + fieldAlias + keywordPrefix)
                .fieldDefaultValue(x.getDefaultValue() != null).build();
    }

    /**
     * Applies the same date formatting as getDimensionField, but to the expression inside the
     * aggregate, e.g. COUNT(DISTINCT DATE_FORMAT(col,'yyyy-MM')).
     */
    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField y, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = "";
        Aggregator aggregator = y.getAggregator();
        if (Constants.FIELD_TYPE_TIME.equals(y.getDataType()) || Constants.FIELD_TYPE_DATE.equals(y.getDataType())) {
            String format = this.transDateFormat(y.getDateGranularity(), null);
            if (Constants.FIELD_TYPE_DATE.equals(y.getDataType()) && y.getDateGranularity() == null) {
                format = this.transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            // A computed field with no granularity, or a granularity with no format, keeps its
            // expression as is. Only the aggregate below is applied to it.
            if (isComputedField && y.getDateGranularity() == null || format == null) {
            } else {
                if (y.getDateGranularity() == DateGranularityEnum.Q) {
                    originField = String.format(format, String.format("QUARTER(%s)", originField));
                } else if (y.getDateGranularity() == DateGranularityEnum.W) {
                    originField = String.format(format, String.format("weekofyear(%s)", originField));
                } else if (y.getDateGranularity() == DateGranularityEnum.y_Q) {
                    originField = String.format(format, String.format("YEAR(%s)", originField), String.format("QUARTER(%s)", originField));
                } else if (y.getDateGranularity() == DateGranularityEnum.y_W) {
                    originField = String.format(format, String.format("YEAR(%s)", originField), String.format("weekofyear(%s)", originField));
                } else {
                    originField = String.format("DATE_FORMAT(%s,'%s')", originField, format);
                }
            }
        }
        // With no aggregator, the (possibly date-formatted) expression is used as is.
        if (Objects.isNull(aggregator)) {
            fieldName = originField;
        } else if (SQLConstants.DIMENSION_TYPE.contains(y.getDataType())) {
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        } else if (StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")) {
            fieldName = String.format("%s(%s)", aggregator.getFunction(), originField);
        } else {
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        }
        // Alias precedence: a non-blank caller alias, then the measure's field name, looked up
        // through the mapping when one is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias : fieldAliasMapping == null ? y.getField() : fieldAliasMapping.get(y.getField());
        String keywordPrefix = this.keywordPrefix();
        return SQLObj.builder().fieldName(fieldName).fieldAlias(keywordPrefix + fieldAlias + keywordPrefix).build();
    }

    /**
     * The measure must carry a filter; its logical connector and children are read without a null
     * check on the filter itself.
     */
    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();
        PlaygroundFilter filter = measureField.getFilter();
        //where语句之间的逻辑关系
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();
        // No children leaves the list empty, and the method then returns null rather than an empty
        // condition.
        if (CollectionUtils.isEmpty(children) || children.size() <= 0) {
        } else {
            children.forEach(f -> {
                //判断条件
                String whereTerm = this.transFilterTerm(f.getOperator());
                //key对应值
                String whereValue = "";
                // Null and not-null tests use the operator term alone with no value; empty and
                // not-empty compare against the empty literal ''.
                if (StringUtils.equalsIgnoreCase(f.getOperator(), "null")) {
                    whereValue = "";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")) {
                    whereValue = "";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "empty")) {
                    whereValue = "''";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")) {
                    whereValue = "''";
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "in")) {
                    whereValue = "('" + this.joinLiteralValues(StringUtils.splitPreserveAllTokens(f.getRightValue(), ",")) + "')";
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
                    // Like operators wrap the escaped value in % on both sides, e.g. "abc" becomes
                    // '%abc%'; a null value becomes the text null.
                    whereValue = "'%" + this.escapeLiteral(String.valueOf(f.getRightValue())) + "%'";
                } else {
                    whereValue = String.format("'%s'", this.escapeLiteral(String.valueOf(f.getRightValue())));
                }
                list.add(SQLObj.builder().whereField(originField).whereAlias(fieldAlias)
                        .whereTermAndValue(whereTerm + whereValue).build());
            });

        }
        List<String> strList = new ArrayList<>();
        list.forEach(ele -> {
            // Column and condition are separated by one space; the operator term and its value are
            // concatenated directly.
            strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue());
        });
        // Example: two children joined by the logic keyword give "(col <t1>'1' <logic> col
        // <t2>'5')" in one pair of parentheses.
        return CollectionUtils.isNotEmpty(list) ? "(" + String.join(" " + this.getLogic(logical) + " ", strList) + ")"
                : null;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
     * not doubled again; O'Brien becomes O\'Brien. A null value is not accepted.
     */
    private String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Accepts an iterable, an array or a single value, turns null items into empty strings, and
     * joins them with ',' so the caller's outer quotes complete the list: [a, b] gives a','b, then
     * ('a','b').
     */
    private String joinLiteralValues(Object value) {
        List<String> values = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object v : (Iterable<?>) value) {
                values.add(this.escapeLiteral(Objects.toString(v, "")));
            }
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                values.add(this.escapeLiteral(Objects.toString(v, "")));
            }
        } else {
            values.add(this.escapeLiteral(Objects.toString(value, "")));
        }
        return String.join("','", values);
    }

    /**
     * Unlike getDimensionField, only timestamp fields are formatted here; date fields and all
     * other types return the raw expression.
     */
    @Override
    public String getCubeField(ProgrammeBaseField dimension, String originField) {
        String whereKey = "";
        if (Constants.FIELD_TYPE_TIME.equals(dimension.getDataType())) {
            String format = this.transDateFormat(dimension.getDateGranularity(), null);
            if (dimension.getDateGranularity() == DateGranularityEnum.Q) {
                whereKey = String.format(format, String.format("QUARTER(%s)", originField));
            } else if (dimension.getDateGranularity() == DateGranularityEnum.W) {
                whereKey = String.format(format, String.format("weekofyear(%s)", originField));
            } else if (dimension.getDateGranularity() == DateGranularityEnum.y_Q) {
                whereKey = String.format(format, String.format("YEAR(%s)", originField),
                        String.format("QUARTER(%s)", originField));
            } else if (dimension.getDateGranularity() == DateGranularityEnum.y_W) {
                whereKey = String.format(format, String.format("YEAR(%s)", originField),
                        String.format("weekofyear(%s)", originField));
            } else {
                // A null format (no granularity, or NULL) falls back to the raw column instead of
                // calling DATE_FORMAT with an empty pattern.
                whereKey = format == null ? originField : String.format("DATE_FORMAT(%s,'%s')", originField, format);
            }
        } else {
            whereKey = originField;
        }
        return whereKey;
    }

    /**
     * Extra select columns needed by HAVING are appended to measures; if null is passed, a local
     * list is used and those additions are not visible to the caller.
     */
    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter, List<SQLObj> measures) {
        if (measures == null) measures = new ArrayList<>();
        //where语句集合
        List<String> strList = new ArrayList<>();
        //where语句之间的逻辑关系
        String logical = filter.getLogical();
        //所有下级where语句
        List<PlaygroundHavingFilterChildren> children = filter.getChildren();
        //存在下级where语句
        if (CollectionUtils.isEmpty(children) || children.size() <= 0) {
        } else {
            for (PlaygroundHavingFilterChildren f : children) {
                //筛选字段
                Aggregator aggregator = f.getAggregator();
                // Each child must have an aggregator; it is read for the distinct flag without a
                // null check.
                String whereField = this.getAggregatorSql(f.getFieldSql(), aggregator);
                //HAVING中去重字段不支持distinct
                if (aggregator.isDistinct()) {
                    // A DISTINCT aggregate is added to the select list under a random 10-character
                    // alias, and the HAVING condition refers to that alias instead of repeating
                    // the aggregate.
                    String alias = String.format(HiveConstants.KEYWORD_TABLE, com.drarenor.dcc.core.util.StringUtils.generateRandomString(10));
                    measures.add(SQLObj.builder().fieldName(whereField).fieldAlias(alias).build());
                    whereField = alias;
                }
                //判断条件
                String whereTerm = this.transFilterTerm(f.getOperator());
                //key对应值
                String whereValue = "";
                // Data type 1 compares against another aggregated expression; any other type
                // compares against a quoted, escaped literal.
                if (f.getDataType() == 1) {
                    whereValue = this.getAggregatorSql(f.getDataSql(), f.getDataAggregator());

                } else {
                    whereValue = String.format("'%s'", this.escapeLiteral(String.valueOf(f.getData())));
                }
                // No spaces are inserted, so spacing depends on the term returned by
                // transFilterTerm.
                strList.add(whereField + whereTerm + whereValue);
            }
        }
        return CollectionUtils.isNotEmpty(strList) ? "(" + String.join(" " + this.getLogic(logical) + " ", strList) + ")"
                : null;
    }

    /**
     * 转换日期粒度
     *
     * @param granularity DateGranularityEnum
     * @return FORMAT
     */
    @Override
    public String transDateFormat(DateGranularityEnum granularity, String originField) {
        String split = "-";
        if (granularity == null) {
            return null;
        }
        switch (granularity) {
            case NULL:
                return null;
            case y:
                return "yyyy";
            case Q:
                return "%s";
            case M:
                return "MM";
            case W:
                return "%s";
            case d:
                return "dd";
            case H:
                return "HH";
            case y_Q:
                // With split "-", y_Q renders as year, "-Q", quarter; y_W renders as year, "-",
                // week number.
                return "CONCAT(%s,'" + split + "Q',%s)";
            case y_M:
                return "yyyy" + split + "MM";
            case y_W:
                return "CONCAT(%s,'" + split + "',%s)";
            case y_M_d:
                return "yyyy" + split + "MM" + split + "dd";
            case H_m_s:
                return "HH:mm:ss";
            case y_M_d_H:
                return "yyyy" + split + "MM" + split + "dd HH";
            case y_M_d_H_m:
                return "yyyy" + split + "MM" + split + "dd HH:mm";
            case y_M_d_H_m_s:
                return "yyyy" + split + "MM" + split + "dd HH:mm:ss";
            default:
                return "yyyy-MM-dd HH:mm:ss";
        }
    }

    @Override
    protected String handleAfterQuerySql(PlaygroundQueryDTO queryDTO, SQLObj sqlObj) {
        // A single sort entry with no direction is treated as no ordering; this changes the DTO
        // before the SQL is built from it.
        if (CollectionUtils.isNotEmpty(queryDTO.getOrders()) && queryDTO.getOrders().size() == 1 && Objects.isNull(queryDTO.getOrders().get(0).getOrderDirection())) {
            queryDTO.setOrders(null);
        }
        return this.createPlaygroundQuerySQL(sqlObj, queryDTO);
    }

    @Override
    public List<String> getBooleanLegalValue() {
        return HiveConstants.BOOL_LEGAL_VALUE;
    }

    /**
     * Routes the base class's value escaping through escapeLiteral, so backslashes and quotes are
     * escaped the same way everywhere.
     */
    @Override
    protected String escapeValue(String str) {
        // 反斜杠也转义
        return escapeLiteral(str);
    }

    @Override
    public void handleSort(List<SQLObj> orders, Boolean enablePage) {
        // Reads the current query from the per-request state returned by get().
        PlaygroundQuery playgroundQuery = get().getPlaygroundQuery();
        Map<String, String> reversedShowFieldsMapping = playgroundQuery.getReversedShowFieldsMapping();
        Map<String, Long> selectFieldMap = new HashMap<>();
        // For data type 1, counts the non-computed dimension fields by the name after "__"; e.g.
        // t1__id and t2__id give id → 2. A field without "__" would fail on the split index.
        if (playgroundQuery.getDataType() == 1) {
            List<String> computedFields = playgroundQuery.getComputedFields().stream().map(PlaygroundBaseField::getField).collect(Collectors.toList());
            selectFieldMap.putAll(playgroundQuery.getDimensions().stream()
                    .map(PlaygroundBaseField::getField).filter(d -> !computedFields.contains(d))
                    .collect(Collectors.groupingBy(e -> e.split("__")[1], Collectors.counting())));
        }
        for (SQLObj orderObj : orders) {
            String orderAlias = orderObj.getOrderAlias();
            // A name shared by several dimensions is ambiguous as an alias, so without having
            // filters the sort uses the full field expression instead.
            if (playgroundQuery.getDataType() == 1 && CollectionUtils.isEmpty(playgroundQuery.getHavingFilters()) && selectFieldMap.getOrDefault(orderAlias, 0L) > 1) {
                orderObj.setOrderAlias(orderObj.getOrderField());
            }
            // Uses the alias read before any change above. Sorting on a field that is not shown
            // adds it to the x fields under a random alias so ORDER BY can refer to it.
            if (!reversedShowFieldsMapping.containsKey(orderAlias)) {
                String alias = String.format(HiveConstants.KEYWORD_TABLE, com.drarenor.dcc.core.util.StringUtils.generateRandomString(10));
                get().getXFields().add(SQLObj.builder().fieldName(orderObj.getOrderField()).fieldAlias(alias).build());
                orderObj.setOrderAlias(alias);
            }
        }
    }

    @Override
    public Map<String, String> getPlaygroundQuerySQL(PlaygroundQueryDTO queryDTO) {
        // Builds the base SQL first; the outer wrap below reads the show-field mapping from the
        // same per-request state.
        Map<String, String> playgroundQuerySQL = super.getPlaygroundQuerySQL(queryDTO);

        Collection<String> showFields = get().getPlaygroundQuery().getShowFieldsMapping().values();
        String selectFieldStr = StringUtils.join(showFields, ",");
        // The outer select lists only the shown fields, so helper columns added under random
        // aliases for HAVING or sorting are dropped from the result; with no shown fields it
        // selects *.
        String selectSQL = String.format("select %s from (%s) temp", StringUtils.isBlank(selectFieldStr) ? "*" : selectFieldStr, playgroundQuerySQL.get("selectSQL"));
        playgroundQuerySQL.put("selectSQL", selectSQL);
        return playgroundQuerySQL;
    }
}
