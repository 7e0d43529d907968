/*
 * Translates query settings into PostgreSQL SQL text. It maps column type names to the DCC
 * field-type constants and appends LIMIT/OFFSET paging. It builds to_char patterns for date
 * granularities and renders dimension, measure, filter, having and sort pieces. The dimension and
 * measure builders call transDateFormat to choose a to_char pattern. The filter builders rely on
 * the inherited transFilterTerm, getLogic and getAggregatorSql to produce operators and joins. The
 * class keeps no fields of its own, so each method works only on its arguments.
 */
package com.drarenor.dcc.core.provider.query.pg;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.datasource.PgConstants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Each override supplies the PostgreSQL form of a step that the common translator drives.
 */
public class PgSqlTranslatorProvider extends CommonSqlTranslatorProvider {

    /**
     * 转换datasource回传字段类型至dcc标准类型
     */
    @Override
    public Integer transFieldType(String fieldType) {
        // Lower-casing lets upper-case type names such as INT4 match the cases; a null fieldType
        // throws NullPointerException.
        switch (fieldType.toLowerCase()) {
            // Textual, network, geometric, JSON, boolean and interval types are all treated as
            // strings, as is any unlisted name through the default branch.
            case "bpchar","varchar","text","tsquery","tsvector","uuid","xml","json","bit","jsonb","cidr","inet","macaddr","txid_snapshot","box","circle","line","lseg","path","point","polygon","bool","interval":
                return Constants.FIELD_TYPE_STRING;
            case "date":
                return Constants.FIELD_TYPE_DATE;
            case "time","timestamp","timestamptz":
                return Constants.FIELD_TYPE_TIME;
            case "int2","int4","int8","integer","bigint":
                return Constants.FIELD_TYPE_INT;
            case "numeric","float4","float8","money":
                return Constants.FIELD_TYPE_FLOAT;
            case "tinyint":
                return Constants.FIELD_TYPE_BOOL;
            case "bytea":
                return Constants.FIELD_TYPE_BINARY;
            default:
                return Constants.FIELD_TYPE_STRING;
        }
    }

    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit){
        // When paging is off, the SQL is returned unchanged and offset and limit are ignored.
        if(isPageEnable) {
            if(offset==null)
                return sql+" LIMIT "+limit;
            else {
                // offset is a 1-based page index here, converted to a row offset
                offset = offset < 1 ? 1 : offset;
                // For example, offset 3 and limit 20 give (3-1)*20 = 40, producing " LIMIT 20
                // offset 40"; an offset of 0 or less is raised to 1 and yields offset 0.
                offset = (offset -1) * limit;
                String template = " LIMIT %d offset %d";
                return sql + String.format(template, limit, offset);
            }
        } else return sql;
    }

    /**
     * 日期数据粒度处理(依据数据库类型处理)
     * @param granularity 粒度类别
     * @param originField 原始字段名
     */
    @Override
    public String transDateFormat(DateGranularityEnum granularity, String originField) {
        String split = "-";
        // A null granularity gets the full date-time pattern, the same value as the fallback at
        // the end.
        if(granularity == null) return "YYYY-MM-DD HH24:MI:SS";
        switch (granularity) {

            // Returning null here tells the field builders to use the raw column instead of
            // wrapping it in to_char.
            case NULL:
                return null;
            case y:
                return "YYYY";
            case Q:
                return "Q";
            case M:
                return "MM";
            case W:
                return "W";
            case d:
                return "DD";
            case H:
                return "HH24";
            case y_Q:
                // In a to_char pattern, double-quoted text is printed literally, so this yields
                // the year, "-Q" and the quarter digit.
                return "YYYY" + split + "\"Q\"Q";
            case y_M:
                return "YYYY" + split + "MM";
            case y_W:
                return "YYYY" + split + "\"W\"W";
            case y_M_d:
                return "YYYY" + split + "MM" + split + "DD";
            case H_m_s:
                return "HH24:MI:SS";
            case y_M_d_H:
                return "YYYY" + split + "MM" + split + "DD HH24";
            case y_M_d_H_m:
                return "YYYY" + split + "MM" + split + "DD HH24:MI";
            case y_M_d_H_m_s:
                return "YYYY" + split + "MM" + split + "DD HH24:MI:SS";
        }

        // Reached only for enum constants that have no case above.
        return "YYYY-MM-DD HH24:MI:SS";
    }

    /**
     * 处理维度字段
     */
    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {

        String fieldName = "";

        // A default value takes precedence over every type-specific rendering, and the literal
        // from getFieldDefaultValue becomes the select expression.
        if(x.getDefaultValue()!=null){
            fieldName = getFieldDefaultValue(x);
        }
        // 判断是否有时间粒度
        else if(Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())) {
            String format = transDateFormat(x.getDateGranularity(),null);
            //日期没有时间粒度时,按原栏位值显示
            if (Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null){
                // A date column with no granularity is formatted as YYYY-MM-DD instead of the full
                // date-time pattern, so no time part appears.
                format = transDateFormat(DateGranularityEnum.y_M_d,null);
            }

            // isComputedField true 只有没有 dateGranularity 需要原始字段
            if ((isComputedField && x.getDateGranularity() == null) || format == null){
                fieldName = originField;
            }else{
                // For example, a time column with granularity y_M becomes to_char(col, 'YYYY-MM').
                fieldName = String.format("to_char(%s, '%s')", originField, format);
            }

        } else if (!isGroupBy && Constants.FIELD_TYPE_INT.equals(x.getDataType())){
            // Numeric casts happen only when the field is not a GROUP BY expression; integers keep
            // zero decimals and floats get eight.
            fieldName = String.format("CAST(%s AS %s)", originField, "numeric(38,0)");
        } else if (!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(x.getDataType())){
            fieldName = String.format("CAST(%s AS %s)", originField, "numeric(38,8)");
        } else {
            fieldName = originField;
        }

        // With a mapping, the alias is replaced by the mapped value for its key, which is null
        // when the key is absent.
        fieldAlias = fieldAliasMapping == null ? fieldAlias : fieldAliasMapping.get(fieldAlias);
        // The fieldDefaultValue flag records that the expression is a literal default rather than
        // a column.
        return SQLObj.builder().fieldName(fieldName).fieldAlias(String.format(PgConstants.KEYWORD_TABLE, fieldAlias)).fieldDefaultValue(x.getDefaultValue()!=null).build();
    }

    /**
     * 处理指标字段
     */
    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField y, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {

        String fieldName = "";
        Aggregator aggregator = y.getAggregator();

        // Date and time measures are converted to text with to_char before any aggregate is
        // applied, so the aggregate sees the formatted string.
        if(Constants.FIELD_TYPE_TIME.equals(y.getDataType()) || Constants.FIELD_TYPE_DATE.equals(y.getDataType())) {
            String format = transDateFormat(y.getDateGranularity(),null);
            //日期没有时间粒度时,按原栏位值显示
            if (Constants.FIELD_TYPE_DATE.equals(y.getDataType()) && y.getDateGranularity() == null){
                format = transDateFormat(DateGranularityEnum.y_M_d,null);
            }
            // isComputedField true 只有没有 dateGranularity 需要原始字段
            // isComputedField false 只有需要依时间粒度放入format, 粒度无format时也取原始字段
            if ((!isComputedField || y.getDateGranularity() != null) && format != null){
                originField = String.format("to_char(%s, '%s')", originField, format);
            }
        }

        if (Objects.isNull(aggregator)) { //SQL未进aggregator，直接取栏位
            fieldName = originField;
        } else if (SQLConstants.DIMENSION_TYPE.contains(y.getDataType())){ //SQL进Aggregator且栏位格式为文字
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        } else if (StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")){
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "numeric(38,0)" : "numeric(38,8)");
            cast = String.format("%s(%s)", aggregator.getFunction(), cast);
            fieldName = String.format("CAST(%s AS %s)", cast, "numeric(38,8)");
        } else {
            // Other aggregates cast only their input: numeric(38,0) for INT and numeric(38,8) for
            // anything else, with DISTINCT placed inside the call.
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "numeric(38,0)" : "numeric(38,8)");
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + cast : cast);
        }

        // A non-blank explicit alias wins; otherwise the measure's field name is used, passed
        // through the mapping when one is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias : fieldAliasMapping == null ? y.getField() : fieldAliasMapping.get(y.getField());

        return SQLObj.builder().fieldName(fieldName).fieldAlias(String.format(PgConstants.KEYWORD_TABLE,fieldAlias)).build();
    }

    /**
     * 处理指标字段的过滤条件
     */
    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();

        // The measure must carry a filter, since a null filter throws NullPointerException here.
        PlaygroundFilter filter = measureField.getFilter();
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size()>0){
            children.forEach(f -> {
                // The value built below is appended to this term with no separator between them.
                String whereTerm = transFilterTerm(f.getOperator());
                String whereValue = "";
                // The null and not_null operators take no right-hand value.
                if (StringUtils.equalsIgnoreCase(f.getOperator(), "null")){
                    whereValue = "";
                }else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")){
                    whereValue = "";
                }else if (StringUtils.equalsIgnoreCase(f.getOperator(), "empty")){
                    whereValue = "''";
                }else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")){
                    whereValue = "''";
                }else if (StringUtils.containsIgnoreCase(f.getOperator(), "in")){
                    // Single quotes are doubled first, then the value is split on commas, so a,b
                    // becomes ('a','b').
                    whereValue = "('"+StringUtils.join(StringUtils.replace(f.getRightValue(), "'", "''").split(","),"','")+"')";
                }else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")){
                    // The value is wrapped for a substring match, so ab becomes '%ab%'.
                    whereValue = "'%"+StringUtils.replace(f.getRightValue(), "'", "''")+"%'";
                }else{
                    // Any other operator compares against one quoted literal, so it's becomes
                    // 'it''s'.
                    whereValue = String.format("'%s'", StringUtils.replace(f.getRightValue(), "'", "''"));
                }

                list.add(SQLObj.builder().whereField(originField).whereAlias(fieldAlias).whereTermAndValue(whereTerm+whereValue).build());
            });
        }

        List<String> strList = new ArrayList<>();
        list.forEach(ele -> {
            strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue());
        });

        // Conditions are joined by the connective getLogic returns for the filter's logical
        // setting and wrapped in parentheses; with no children the result is null.
        return CollectionUtils.isNotEmpty(list) ? "("+String.join(" " + getLogic(logical) + " ", strList)+")" : null;
    }

    /**
     * 处理dashboard的having过滤条件
     */
    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter, List<SQLObj> measures) {
        List<String> strList = new ArrayList<>();

        String logical = filter.getLogical();
        List<PlaygroundHavingFilterChildren> children = filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size()>0){
            children.forEach(f -> {
                // The left side is the field SQL wrapped by getAggregatorSql using the child's
                // aggregator.
                String whereField = getAggregatorSql(f.getFieldSql(), f.getAggregator());
                String whereTerm = transFilterTerm(f.getOperator());
                String whereValue = "";
                // When dataType is 1, the right side is another aggregated expression; otherwise
                // it is a quoted literal, and a null value becomes the text 'null'.
                if (f.getDataType() == 1){
                    whereValue = getAggregatorSql(f.getDataSql(), f.getDataAggregator());
                }else{
                    whereValue = String.format("'%s'", StringUtils.replace(String.valueOf(f.getData()), "'", "''"));
                }

                // Field, term and value are concatenated directly with no added spaces.
                strList.add(whereField + whereTerm + whereValue);
            });
        }

        return CollectionUtils.isNotEmpty(strList) ? "("+String.join(" " + getLogic(logical) + " ", strList)+")" : null;
    }

    /**
     * The sort objects are changed in place. Only an order whose alias differs from its field gets
     * a quoted alias, and because Objects.equals treats two nulls as equal, such entries are left
     * alone.
     */
    @Override
    public void handleSort(List<SQLObj> orders, Boolean enablePage) {
        // 排序别名与查询列一样加双引号, 未查询字段的表达式不加
        orders.stream().filter(o -> !Objects.equals(o.getOrderAlias(), o.getOrderField()))
                .forEach(o -> o.setOrderAlias(String.format(PgConstants.KEYWORD_TABLE, o.getOrderAlias())));
    }
}
