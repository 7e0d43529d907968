/*
 * Translates query-builder objects into MySQL SQL fragments: it maps MySQL column types to the
 * shared field-type codes, appends LIMIT clauses, and builds SELECT expressions for dimension and
 * measure fields, cube keys, measure WHERE conditions and HAVING conditions. Date and time fields
 * get a pattern from the inherited transDateFormat and are then wrapped in DATE_FORMAT or
 * quarter() according to their granularity. Numeric values are cast to DECIMAL. Output aliases are
 * wrapped on both sides in the mysql keyword prefix. Literal filter values pass through
 * escapeLiteral before being placed into the pattern from getWhereValueFmt.
 */
package com.drarenor.dcc.core.provider.query.mysql;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.datasource.MySQLConstants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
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

public class MysqlSqlTranslatorProvider extends CommonSqlTranslatorProvider{

    @Override
    public String keywordPrefix() {
        return DataSourceTypeEnum.mysql.getKeywordPrefix();
    }

    @Override
    public Integer transFieldType(String fieldType) {
        // Upper-casing makes the match case-insensitive, so "varchar" maps to the string code; any
        // type not listed below, such as BLOB, also falls back to string.
        fieldType = fieldType.toUpperCase();
        switch (fieldType) {
            case "CHAR":case "VARCHAR":case "TEXT":case "TINYTEXT":case "MEDIUMTEXT":case "LONGTEXT":case "ENUM":
                return Constants.FIELD_TYPE_STRING;
            case "DATE":
                return Constants.FIELD_TYPE_DATE;
            case "TIME":case "YEAR":case "DATETIME":case "TIMESTAMP":
                return Constants.FIELD_TYPE_TIME;
            case "INT":case "SMALLINT":case "MEDIUMINT":case "INTEGER":case "BIGINT":case "LONG":
                return Constants.FIELD_TYPE_INT;
            case "FLOAT":case "DOUBLE":case "DECIMAL":
                return Constants.FIELD_TYPE_FLOAT;
            // BIT and TINYINT are both classed as boolean, whatever range of numbers a TINYINT
            // column actually holds.
            case "BIT":case "TINYINT":
                return Constants.FIELD_TYPE_BOOL;
            default:
                return Constants.FIELD_TYPE_STRING;
        }
    }

    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
        // With paging disabled the SQL is returned unchanged; with a null offset only the first
        // limit rows are requested.
        if(isPageEnable) {
            if(offset == null) {//无偏移量 则使用仅返回limit笔
                return sql + " LIMIT " + limit;
            }else {
                // The offset is a 1-based page number: page 3 with limit 20 gives (3-1)*20 = 40,
                // so " LIMIT 40,20"; values below 1 are clamped to page 1, giving " LIMIT 0,20".
                offset = (offset < 1)? 1 : offset;//确保偏移量 >= 1
                offset = (offset - 1)*limit;//换算真正的偏移量
                return sql + String.format(" LIMIT %d,%d", offset, limit);
            }
        }else {
            return sql;
        }
    }

    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField, String fieldAlias, Map<String,String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
        String fieldName = "";
        // A non-null default value takes precedence over every other branch and also marks the
        // result with fieldDefaultValue.
        if(x.getDefaultValue() != null){//field default value
            fieldName = getFieldDefaultValue(x);
        }else if(Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())){//time/date field granularity, concat by previous granularity
            String format = transDateFormat(x.getDateGranularity(),null);
            // A DATE field with no granularity falls back to the year-month-day pattern, while a
            // TIME field without one keeps whatever transDateFormat returns for null.
            if(Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null) {
                //设置date类型的default值
                format = transDateFormat(DateGranularityEnum.y_M_d,null);
            }
            // Computed fields without an explicit granularity, and any granularity that has no
            // pattern, keep the raw expression.
            if((isComputedField && x.getDateGranularity() == null) || format == null){//兼容 是空的 退回原样
                fieldName = originField;
            }else if(x.getDateGranularity() == DateGranularityEnum.Q) {
                fieldName = String.format(format, String.format("quarter(%s)",originField));
            }else if(x.getDateGranularity() == DateGranularityEnum.y_Q) {
                fieldName = String.format(format,String.format("DATE_FORMAT(%s,'%s')",originField,"%Y"), String.format("quarter(%s)",originField));
            } else {
                fieldName = String.format("DATE_FORMAT(%s,'%s')",originField, format);
            }
        }else if(!isGroupBy && Constants.FIELD_TYPE_INT.equals(x.getDataType())){//int field not groupBy, cast to DECIMAL(20,0)
            fieldName = String.format("CAST(%s AS %s)",originField, "DECIMAL(20,0)");
        }else if(!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(x.getDataType())){//float field not groupBy, cast to DECIMAL(20,6)
            fieldName = String.format("CAST(%s AS %s)",originField, "DECIMAL(20,6)");
        }else {//兼容 是空的 退回原样
            fieldName = originField;
        }
        // When a mapping is supplied the alias is replaced by its mapped value; a missing key
        // yields null, which becomes the text "null" between the prefixes.
        fieldAlias = (fieldAliasMapping == null)? fieldAlias : fieldAliasMapping.get(fieldAlias);
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(DataSourceTypeEnum.mysql.getKeywordPrefix() + fieldAlias + DataSourceTypeEnum.mysql.getKeywordPrefix())
                .fieldDefaultValue(x.getDefaultValue() != null)//判断是否使用field默认值做查询
                .build();
    }

    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField y, String originField, String fieldAlias, Map<String,String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = "";

        Aggregator aggregator = y.getAggregator();
        //time/date granularity, concat by previous granularity
        if(Constants.FIELD_TYPE_TIME.equals(y.getDataType()) || Constants.FIELD_TYPE_DATE.equals(y.getDataType())) {
            String format = transDateFormat(y.getDateGranularity(),null);
            if(Constants.FIELD_TYPE_DATE.equals(y.getDataType()) && y.getDateGranularity() == null) {
                //设置date类型的default值
                format = transDateFormat(DateGranularityEnum.y_M_d,null);
            }
            // Formatting happens unless a computed field lacks a granularity, and only when a
            // pattern exists; the result replaces originField so the aggregation below wraps the
            // formatted expression.
            if((!isComputedField || y.getDateGranularity() != null) && format != null) {//粒度无格式时退回原样
                if(y.getDateGranularity() == DateGranularityEnum.Q) {
                    originField = String.format(format, String.format("quarter(%s)",originField));
                }else if(y.getDateGranularity() == DateGranularityEnum.y_Q) {
                    originField = String.format(format, String.format("DATE_FORMAT(%s,'%s')",originField,"%Y"), String.format("quarter(%s)",originField));
                } else {
                    originField = String.format("DATE_FORMAT(%s,'%s')",originField, format);
                }
            }
        }

        // Without an aggregator the measure is emitted as-is, like a grouped column.
        if(Objects.isNull(aggregator)){//groupBy dimension
            fieldName = originField;
        }else if(SQLConstants.DIMENSION_TYPE.contains(y.getDataType())){// dimension type aggregates the raw field
            fieldName = String.format(
                    "%s(%s)",
                    aggregator.getFunction(),
                    aggregator.isDistinct() ? "DISTINCT " + originField
                            : originField
            );
        }else if(StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")){
            //avg result is cast to DECIMAL once more
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)");
            // The inner cast depends on the type and the average is cast again to DECIMAL(20,6);
            // DISTINCT is not applied in this branch. An int column col gives CAST(avg(CAST(col AS
            // DECIMAL(20,0))) AS DECIMAL(20,6)).
            String agg = String.format("%s(%s)",
                    aggregator.getFunction(),
                    cast
            );
            fieldName = String.format(
                    "CAST(%s AS %s)",
                    agg,
                    "DECIMAL(20,6)"
            );
        }else{//default dataType
            // Every non-int type, booleans included, is cast to DECIMAL(20,6) before aggregation,
            // so sum on a float col gives sum(CAST(col AS DECIMAL(20,6))).
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)");
            fieldName = String.format(
                    "%s(%s)",
                    aggregator.getFunction(),
                    aggregator.isDistinct() ? "DISTINCT " + cast
                            : cast
            );
        }
        // A non-blank explicit alias wins; otherwise the measure's field name is used, mapped
        // through fieldAliasMapping when one is supplied.
        fieldAlias = (StringUtils.isNotBlank(fieldAlias))? fieldAlias
                : ((fieldAliasMapping == null)? y.getField() : fieldAliasMapping.get(y.getField()));
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(DataSourceTypeEnum.mysql.getKeywordPrefix() + fieldAlias + DataSourceTypeEnum.mysql.getKeywordPrefix())
                .build();
    }

    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();
        // measure filter
        PlaygroundFilter filter = measureField.getFilter();
        // The measure must carry a filter; its logical value decides how all child conditions are
        // joined.
        String logical = filter.getLogical();
        List<PlaygroundFilter> children =filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size() > 0){
            children.forEach(f -> {
                String whereTerm  = transFilterTerm(f.getOperator());
                String whereValue = "";
                // The checks run in order: null and not_null take no value, empty and not_empty
                // compare with '', and any operator containing "in" becomes a quoted list before
                // like is tested.
                if(StringUtils.equalsIgnoreCase(f.getOperator(),"null")){
                    whereValue = "";
                }else if(StringUtils.equalsIgnoreCase(f.getOperator(),"not_null")){
                    whereValue = "";
                } else if(StringUtils.equalsIgnoreCase(f.getOperator(),"empty")){
                    whereValue = "''";
                }else if(StringUtils.equalsIgnoreCase(f.getOperator(),"not_empty")){
                    whereValue = "''";
                }else if(StringUtils.containsIgnoreCase(f.getOperator(),"in")){
                    // The value is escaped and then split on commas, so "a,b" becomes ('a','b'),
                    // and a comma is always treated as a separator.
                    whereValue = "('" +StringUtils.join(escapeLiteral(f.getRightValue()).split(","),"','") + "')";
                }else if(StringUtils.containsIgnoreCase(f.getOperator(),"like")){
                    // like wraps the escaped value in % on both sides for a substring match.
                    whereValue = "'%" + escapeLiteral(f.getRightValue()) + "%'";
                }else{
                    whereValue = String.format(this.getWhereValueFmt(), escapeLiteral(f.getRightValue()));
                }
                // The condition refers to the alias passed in, not to the original column
                // expression.
                list.add(SQLObj
                        .builder()
                        .whereField(fieldAlias)
                        .whereAlias(fieldAlias)
                        .whereTermAndValue(whereTerm +whereValue)
                        .build());
            });
        }

        List<String> strList = new ArrayList<>();
        list.forEach(ele -> {
            strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue());
        });
        // Returns null when there are no children; otherwise each "field term+value" string is
        // joined by the logic keyword from getLogic and wrapped in parentheses.
        return CollectionUtils.isNotEmpty(list) ?  ("(" + String.join(" " + getLogic(logical) + " ", strList)  + ")") : null;
    }

    @Override
    public String getCubeField(ProgrammeBaseField dimension, String originField) {
        String whereKey = "";
        // Only TIME dimensions are formatted here; DATE and every other type keep the raw field as
        // the cube key.
        if(Constants.FIELD_TYPE_TIME.equals(dimension.getDataType()) ){
            String format = transDateFormat(dimension.getDateGranularity(),null);
            if(dimension.getDateGranularity() == DateGranularityEnum.Q) {
                whereKey = String.format(format, String.format("quarter(%s)",originField));
            }else if(dimension.getDateGranularity() == DateGranularityEnum.y_Q) {
                whereKey = String.format(format,String.format("DATE_FORMAT(%s,'%s')",originField,"%Y"), String.format("quarter(%s)",originField));
            } else {
                // A missing pattern leaves the field untouched.
                whereKey = format == null ? originField : String.format("DATE_FORMAT(%s,'%s')",originField, format);
            }
        }else{//兼容 是空的 退回原樣
            whereKey = originField;
        }
        return whereKey;
    }

    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter, List<SQLObj> measures) {
        List<String> strList = new ArrayList<>();
        String logical = filter.getLogical();
        List<PlaygroundHavingFilterChildren> children =filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size() > 0){
            children.forEach(f -> {
                // Each child compares an aggregated field, built by getAggregatorSql, against
                // either another aggregated expression when its data type is 1, or an escaped
                // literal otherwise.
                String whereField = getAggregatorSql(f.getFieldSql(), f.getAggregator());
                String whereTerm  = transFilterTerm(f.getOperator());
                String whereValue = "";
                if(f.getDataType() == 1) {
                    whereValue = getAggregatorSql(f.getDataSql(), f.getDataAggregator());
                }else {
                    whereValue = String.format(this.getWhereValueFmt(), escapeLiteral(f.getData()));
                }
                // Field, term and value are concatenated directly, so the text from
                // transFilterTerm supplies any spacing.
                strList.add(whereField + whereTerm + whereValue);
            });
        }
        // Returns null for no children, otherwise the conditions joined by the logic keyword
        // inside parentheses.
        return CollectionUtils.isNotEmpty(strList) ? ("(" + String.join(" " + getLogic(logical) + " ", strList) + ")") : null;
    }

    @Override
    public List<String> getBooleanLegalValue(){
        return MySQLConstants.BOOL_LEGAL_VALUE;
    }

    @Override
    protected String escapeValue(String str) {
        // 反斜杠也转义
        return escapeLiteral(str);
    }

    /**
     * Null stays null; otherwise backslashes are doubled and each single quote becomes two, so
     * it's becomes it''s and a\b becomes a\\b.
     */
    private static String escapeLiteral(Object value) {
        if (value == null) {
            return null;
        }
        return value.toString().replace("\\", "\\\\").replace("'", "''");
    }
}
