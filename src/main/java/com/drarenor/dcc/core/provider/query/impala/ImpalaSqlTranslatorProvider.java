/*
 * Translates the query-builder's field, filter, having, paging and sort settings into Impala SQL
 * fragments, filling in the dialect-specific hooks of CommonSqlTranslatorProvider. Date and
 * timestamp fields share one path: transDateFormat picks either a from_unixtime pattern or a
 * placeholder template, and getDimensionField, getMeasureFields and getCubeField wrap the column
 * to match. Filter and having builders share isBareValue, escapeLiteral and joinInValues, so
 * literals are quoted and escaped in the same way everywhere. Aliases are wrapped on both sides
 * with the Impala keyword prefix.
 */
package com.drarenor.dcc.core.provider.query.impala;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.datasource.ImpalaConstants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.entity.query.Aggregator;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImpalaSqlTranslatorProvider extends CommonSqlTranslatorProvider {

    @Override
    public String keywordPrefix() {
        return DataSourceTypeEnum.impala.getKeywordPrefix();
    }

    @Override
    public Integer transFieldType(String fieldType) {
        // Names are matched exactly after lowercasing, so anything not listed here falls through
        // to the string type.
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
        }
        // Unknown or unlisted type names are treated as strings instead of failing.
        return Constants.FIELD_TYPE_STRING;
    }

    /**
     * 拼接LIMIT = line*(page-1),line FORMAT:LIMIT line offset (page-1)*line;
     */
    @Override
    public String createQuerySqlWithLimit(String sql, boolean pageEnable, Integer page, Integer line) {
        // With paging off the SQL is returned untouched; with no page number only the row cap is
        // applied.
        if (!pageEnable) return sql;
        if (page == null) return sql + " LIMIT " + line;
        page = (page < 1 ? 1 : page);
        page = (page - 1) * line;
        return sql + String.format(" LIMIT %d offset %d", line, page);
    }


    /**
     * 获取维度sql
     * sql:维度名 作为 维度别名
     * 1.字段为时间类型则处理dateFormatting 处理为format()
     * 2.非group by时 DataType为Int转BIGINT DataType为float转DECIMAL(20,6)
     *
     * @param dimension
     * @param originField
     * @param isGroupBy   true不做类型转换
     */
    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField dimension, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {

        String fieldName = "";

        // A default value takes priority over any date formatting or casting, and the SQLObj is
        // flagged so callers know the field holds a default.
        if (dimension.getDefaultValue() != null) {
            fieldName = this.getFieldDefaultValue(dimension);
        } else if (Constants.FIELD_TYPE_TIME.equals(dimension.getDataType()) || Constants.FIELD_TYPE_DATE.equals(dimension.getDataType())) {
            String format = transDateFormat(dimension.getDateGranularity(), null);
            // A DATE column with no granularity is shown as year-month-day rather than the full
            // timestamp pattern that a null granularity yields.
            if (Constants.FIELD_TYPE_DATE.equals(dimension.getDataType()) && dimension.getDateGranularity() == null) {
                format = transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            // Computed fields without a granularity, and the NULL granularity (whose format is
            // null), keep the raw expression.
            if ((isComputedField && dimension.getDateGranularity() == null) || format == null) {
                fieldName = originField;
            } else {
                // Q and W formats are a bare "%s" placeholder, so quarter()/week() itself becomes
                // the value. y_Q and y_W are CONCAT templates with two slots, e.g. y_Q gives
                // CONCAT(cast(year(f) as string),'-Q',cast(quarter(f) as string)).
                if (dimension.getDateGranularity() == DateGranularityEnum.Q) {
                    fieldName = String.format(format, String.format("quarter(%s)", originField));
                } else if (dimension.getDateGranularity() == DateGranularityEnum.W) {
                    fieldName = String.format(format, String.format("week(%s)", originField));
                } else if (dimension.getDateGranularity() == DateGranularityEnum.y_Q) {
                    fieldName = String.format(format, String.format("year(%s)", originField), String.format("quarter(%s)", originField));
                } else if (dimension.getDateGranularity() == DateGranularityEnum.y_W) {
                    fieldName = String.format(format, String.format("year(%s)", originField), String.format("week(%s)", originField));
                } else {
                    // Pattern granularities such as y_M render as from_unixtime(UNIX_TIMESTAMP(f),
                    // 'yyyy-MM').
                    fieldName = String.format("from_unixtime(UNIX_TIMESTAMP(%s), '%s')", originField, format);
                }
            }
        } else {
            // Casts apply only outside GROUP BY, so the grouped expression stays identical to the
            // raw column.
            if (!isGroupBy && Constants.FIELD_TYPE_INT.equals(dimension.getDataType())) {
                fieldName = String.format("CAST(%s AS %s)", originField, "BIGINT");
            } else if (!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(dimension.getDataType())) {
                fieldName = String.format("CAST(%s AS %s)", originField, "DECIMAL(20,6)");
            } else {
                fieldName = originField;
            }
        }
        // When a mapping is supplied, the alias is looked up in it rather than used as given.
        fieldAlias = fieldAliasMapping == null ? fieldAlias : fieldAliasMapping.get(fieldAlias);
        String keywordPrefix = this.keywordPrefix();
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(keywordPrefix + fieldAlias + keywordPrefix)
                .fieldDefaultValue(dimension.getDefaultValue() != null)
                .build();
    }

    /**
     * 获取指标sql
     * sql: Aggregator(指标名)作为指标别名
     * 1.没有聚合器不需处理
     * 2.能被聚合器处理的dataType=int 转 BIGINT，其他转 DECIMAL(20,6)
     *
     * @param measure     查询指标数据
     * @param originField
     * @return SQLObj.fieldName
     */
    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField measure, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = "";
        Aggregator aggregator = measure.getAggregator();
        // Date formatting rewrites originField itself, so any aggregator below wraps the already
        // formatted expression.
        if (Constants.FIELD_TYPE_TIME.equals(measure.getDataType()) || Constants.FIELD_TYPE_DATE.equals(measure.getDataType())) {
            String format = transDateFormat(measure.getDateGranularity(), null);
            if (Constants.FIELD_TYPE_DATE.equals(measure.getDataType()) && measure.getDateGranularity() == null) {
                format = transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            //计算字段且没有粒度时、粒度无格式时按原字段处理；其他情况按粒度格式化
            if ((!isComputedField || measure.getDateGranularity() != null) && format != null) {
                if (measure.getDateGranularity() == DateGranularityEnum.Q) {
                    originField = String.format(format, String.format("quarter(%s)", originField));
                } else if (measure.getDateGranularity() == DateGranularityEnum.W) {
                    originField = String.format(format, String.format("week(%s)", originField));
                } else if (measure.getDateGranularity() == DateGranularityEnum.y_Q) {
                    originField = String.format(format, String.format("year(%s)", originField), String.format("quarter(%s)", originField));
                } else if (measure.getDateGranularity() == DateGranularityEnum.y_W) {
                    originField = String.format(format, String.format("year(%s)", originField), String.format("week(%s)", originField));
                } else {
                    originField = String.format("from_unixtime(UNIX_TIMESTAMP(%s), '%s')", originField, format);
                }
            }
        }
        // Measures without an aggregator pass through unchanged.
        if (Objects.isNull(aggregator)) {
            fieldName = originField;
        } else if (SQLConstants.DIMENSION_TYPE.contains(measure.getDataType())) {
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        } else if (StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")) {
            String cast = String.format("CAST(%s AS %s)", originField, measure.getDataType().equals(Constants.FIELD_TYPE_INT) ? "BIGINT" : "DECIMAL(20,6)");
            String agg = String.format("%s(%s)", aggregator.getFunction(), cast);
            fieldName = String.format("CAST(%s AS %s)", agg, "DECIMAL(20,6)");
        } else {
            // Other aggregators cast INT to BIGINT and everything else to DECIMAL(20,6) before
            // aggregating; DISTINCT goes inside, around the cast.
            String cast = String.format("CAST(%s AS %s)", originField, measure.getDataType().equals(Constants.FIELD_TYPE_INT) ? "BIGINT" : "DECIMAL(20,6)");
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + cast : cast);
        }
        // An explicit alias wins; otherwise the measure's field name is used, passed through the
        // mapping when one is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias : (fieldAliasMapping == null ? measure.getField() : fieldAliasMapping.get(measure.getField()));
        String keywordPrefix = this.keywordPrefix();
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(keywordPrefix + fieldAlias + keywordPrefix)
                .build();
    }

    /**
     * 获取度量的子筛选条件
     *
     * @param measureField    指标查询数据
     * @param originField
     * @param fieldAlias
     * @return 筛选条件sql
     */
    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();

        PlaygroundFilter filter = measureField.getFilter();
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();
        // With no children the list stays empty and the method returns null instead of an empty
        // "()".
        if (!CollectionUtils.isEmpty(children)
                && children.size() > 0) {
            children.forEach(f -> {
                String whereTerm = this.transFilterTerm(f.getOperator());
                String whereValue = "";
                // For null/not_null the value is empty, so the operator term from transFilterTerm
                // alone forms the condition.
                if (StringUtils.equalsIgnoreCase(f.getOperator(), "null")) {
                    whereValue = "";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")) {
                    whereValue = "";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "empty")) {
                    whereValue = "''";
                } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")) {
                    whereValue = "''";
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "in")) {
                    // splitPreserveAllTokens keeps empty tokens, so "a,,b" becomes ('a','','b').
                    whereValue = this.joinInValues(StringUtils.splitPreserveAllTokens(f.getRightValue(), ","));
                } else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
                    // The like value is escaped and wrapped as a contains match, e.g. x becomes
                    // '%x%'.
                    whereValue = "'%" + this.escapeLiteral(f.getRightValue()) + "%'";
                } else if ((measureField.getDataType() == Constants.FIELD_TYPE_INT
                        || measureField.getDataType() == Constants.FIELD_TYPE_FLOAT
                        || measureField.getDataType() == Constants.FIELD_TYPE_BOOL)
                        && this.isBareValue(f.getRightValue())) {
                    whereValue = String.format("%s", f.getRightValue());
                } else {
                    whereValue = String.format("'%s'", this.escapeLiteral(f.getRightValue()));
                }
                list.add(SQLObj.builder()
                        .whereField(originField)
                        .whereAlias(fieldAlias)
                        .whereTermAndValue(whereTerm + whereValue)
                        .build());
            });
        }

        List<String> strList = new ArrayList<>();
        list.forEach(ele -> {
            strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue());
        });
        // Each condition reads "field term+value", and all conditions are joined by the filter's
        // logic keyword inside one pair of parentheses.
        return CollectionUtils.isNotEmpty(list) ? "(" + String.join(" " + this.getLogic(logical) + " ", strList) + ")" : null;
    }

    /**
     * 创建查询维度
     *
     * @param item
     * @param originField
     */
    @Override
    public String getCubeField(ProgrammeBaseField item, String originField) {
        String whereKey = "";
        // Only TIME fields are formatted here; DATE and other types return the column unchanged.
        if (Constants.FIELD_TYPE_TIME.equals(item.getDataType())) {
            String format = transDateFormat(item.getDateGranularity(), null);
            if (item.getDateGranularity() == DateGranularityEnum.Q) {
                whereKey = String.format(format, String.format("quarter(%s)", originField));
            } else if (item.getDateGranularity() == DateGranularityEnum.W) {
                whereKey = String.format(format, String.format("week(%s)", originField));
            } else if (item.getDateGranularity() == DateGranularityEnum.y_Q) {
                whereKey = String.format(format, String.format("year(%s)", originField), String.format("quarter(%s)", originField));
            } else if (item.getDateGranularity() == DateGranularityEnum.y_W) {
                whereKey = String.format(format, String.format("year(%s)", originField), String.format("week(%s)", originField));
            } else {
                // A null format (the NULL granularity) keeps the raw column; other pattern
                // granularities use from_unixtime.
                whereKey = format == null ? originField : String.format("from_unixtime(UNIX_TIMESTAMP(%s), '%s')", originField, format);
            }
        } else {
            whereKey = originField;
        }
        return whereKey;
    }

    /**
     * 获取指标之间的Having筛选条件
     *
     * @param having  Having过滤条件
     */
    @Override
    public String getHavingWheres(PlaygroundHavingFilter having, List<SQLObj> measure) {

        List<String> strList = new ArrayList<>();
        String logical = having.getLogical();
        List<PlaygroundHavingFilterChildren> children = having.getChildren();
        if (!CollectionUtils.isEmpty(children)
                && children.size() > 0) {
            children.forEach(f -> {
                // The left side is always the field's aggregated expression, built by
                // getAggregatorSql.
                String whereField = this.getAggregatorSql(f.getFieldSql(), f.getAggregator());
                String whereTerm = this.transFilterTerm(f.getOperator());

                String whereValue = "";
                // A data type of 1 makes the right side another aggregated expression instead of a
                // literal.
                if (f.getDataType() == 1) {
                    whereValue = this.getAggregatorSql(f.getDataSql(), f.getDataAggregator());
                } else if ((StringUtils.equalsIgnoreCase("count", f.getAggregator().getFunction())
                        || f.getFieldType() == Constants.FIELD_TYPE_INT
                        || f.getFieldType() == Constants.FIELD_TYPE_FLOAT
                        || f.getFieldType() == Constants.FIELD_TYPE_BOOL)
                        && this.isBareValue(f.getData())) {
                    whereValue = String.format("%s", f.getData());
                } else {
                    whereValue = String.format("'%s'", this.escapeLiteral(f.getData()));
                }

                // Unlike the measure filters, field, term and value are joined with no space
                // between them.
                strList.add(whereField + whereTerm + whereValue);
            });
        }
        return CollectionUtils.isNotEmpty(strList) ? "(" + String.join(" " + this.getLogic(logical) + " ", strList) + ")" : null;
    }

    /**
     * 映射dataTime字段，对其进行format化
     *
     * @param dateGranularity 粒度参数
     * @param originField     字段名
     * @return 格式串
     */
    @Override
    public String transDateFormat(DateGranularityEnum dateGranularity, String originField) {
        String split = "-";
        // A null granularity yields the full timestamp pattern, while the NULL enum constant
        // yields null so callers keep the raw column.
        if (dateGranularity == null) return "yyyy-MM-dd HH:mm:ss";
        switch (dateGranularity) {
            case NULL:
                return null;
            case y:
                return "yyyy";
            // Q and W are plain placeholders that callers fill with quarter(f) or week(f).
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
                // Template with two %s slots, filled with year() and quarter(), giving year, then
                // "-Q", then the quarter number.
                return "CONCAT(cast(%s as string)," + "'" + split + "Q'" + ",cast(%s as string))";
            case y_M:
                return "yyyy" + split + "MM";
            case y_W:
                // Same shape as y_Q but joined with "-" only, giving year, then "-", then the week
                // number.
                return "CONCAT(cast(%s as string)," + "'" + split + "'" + ",cast(%s as string))";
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
        }
        // Reached only for enum constants this switch doesn't list; they fall back to the full
        // timestamp pattern.
        return "yyyy-MM-dd HH:mm:ss";
    }

    @Override
    protected String handleAfterQuerySql(PlaygroundQueryDTO queryDTO, SQLObj sqlObj) {
        // A single order entry with no direction is dropped from the DTO before the SQL is built;
        // this mutates the caller's queryDTO.
        if (CollectionUtils.isNotEmpty(queryDTO.getOrders())
                && queryDTO.getOrders().size() == 1
                && Objects.isNull(queryDTO.getOrders().get(0).getOrderDirection())) {
            queryDTO.setOrders(null);
        }
        return createPlaygroundQuerySQL(sqlObj, queryDTO);
    }


    @Override
    public void handleSort(List<SQLObj> orders, Boolean pageEnable) {
        // Adds ORDER BY 1 (the first selected column) when paging is on and no order was given, so
        // LIMIT/OFFSET pages have a defined order to work on.
        if (CollectionUtils.isEmpty(orders) && pageEnable) {
            orders.add(SQLObj.builder().orderAlias("1").build());
        }
    }

    @Override
    public List<String> getBooleanLegalValue() {
        return ImpalaConstants.BOOL_LEGAL_VALUE;
    }

    @Override
    protected String escapeValue(String str) {
        // 反斜杠也转义
        return escapeLiteral(str);
    }

    /**
     * 数值或合法布尔值不加引号(Impala不把字符串隐式转为数值), 其他值按字面量引起
     */
    private boolean isBareValue(String value) {
        // Values that parse as a double, or whose lowercase form is in the legal boolean list, are
        // emitted unquoted; the lowercasing means "TRUE" matches a lowercase entry.
        return this.canConvertToDouble(value) || this.getBooleanLegalValue().contains(StringUtils.lowerCase(value));
    }

    private String escapeLiteral(Object value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not itself doubled. For example, it's becomes it\'s and a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Accepts an Iterable, an array or a single value. Null items become empty strings, and every
     * item is escaped and quoted, e.g. [a, b'c] gives ('a','b\'c').
     */
    private String joinInValues(Object values) {
        List<String> items = new ArrayList<>();
        if (values instanceof Iterable) {
            for (Object item : (Iterable<?>) values) {
                items.add(item == null ? "" : this.escapeLiteral(item));
            }
        } else if (values instanceof Object[]) {
            for (Object item : (Object[]) values) {
                items.add(item == null ? "" : this.escapeLiteral(item));
            }
        } else {
            items.add(this.escapeLiteral(values));
        }
        return "('" + String.join("','", items) + "')";
    }
}
