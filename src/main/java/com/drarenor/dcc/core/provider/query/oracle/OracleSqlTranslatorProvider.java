/*
 * Adapts the shared SQL translator to Oracle by overriding the hooks it calls while building query
 * text: column references, type mapping, date formatting, aggregation, filter and having
 * conditions, sort aliases and row-limited paging. Dimension and measure fields go through
 * getOriginField first, then get wrapped in TO_CHAR date masks from transDateFormat or DECIMAL
 * casts before being aliased with the Oracle keyword prefix. getPlaygroundQuerySQL lets the parent
 * build the select and total SQL, then rewrites long table-path aliases in both strings.
 * createQuerySqlWithLimit wraps finished SQL in rownum sub-queries, so any trailing semicolon is
 * removed first by sqlFix.
 */
package com.drarenor.dcc.core.provider.query.oracle;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.datasource.OracleConstants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleSqlTranslatorProvider extends CommonSqlTranslatorProvider {

    private static final Logger log = LoggerFactory.getLogger(OracleSqlTranslatorProvider.class);

    @Override
    public String getOriginField(String field) {
        // Computed fields take precedence and return their stored SQL untouched; otherwise the
        // field must have the form table__column, since split[1] is read unconditionally. With
        // prefix P, "T1__name" becomes P T1 P.name, and the column is also wrapped in P when T1 is
        // a sub-query listed in the query field alias map.
        String keywordPrefix = get().getKeywordPrefix();
        Map<String, PlaygroundComputedField> computedFieldMap = get().getComputedFieldMap();
        if(computedFieldMap != null && computedFieldMap.containsKey(field)){
            return computedFieldMap.get(field).getSql();
        }
        String[] split = field.split("__");
        String table = split[0];
        String orgField = split[1];
        log.info("getOriginField:::{},{}", table, orgField);
        orgField = getQueryFieldAlias(table, orgField);
        String replace = dbKeywordReplace(orgField);
        if(get().getQueryFieldAliasMap().containsKey(table)){
            log.info("check sub fields from sub query:::{},{}", table, field);
            replace = keywordPrefix + replace + keywordPrefix;
        }
        return String.format("%s%s%s.%s", keywordPrefix,split[0] ,keywordPrefix,replace);
    }

    @Override
    public String keywordPrefix() {
        return DataSourceTypeEnum.oracle.getKeywordPrefix();
    }

    @Override
    public Integer transFieldType(String fieldType) {
        // Drops any length or precision suffix and upper-cases, so "varchar2(50)" maps as VARCHAR2
        // and "NUMBER(10,2)" as NUMBER; any type not listed falls back to the string type.
        fieldType = fieldType.split("\\(")[0].toUpperCase();
        switch (fieldType) {
            case "CHAR":
            case "VARCHAR2":
            case "VARCHAR":
            case "TEXT":
            case "TINYTEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
            case "ENUM":
            case "LONG":
            case "NVARCHAR2":
            case "NCHAR":
                return Constants.FIELD_TYPE_STRING;
            case "DATE":
                return Constants.FIELD_TYPE_DATE;
            case "TIME":
            case "YEAR":
            case "DATETIME":
            case "TIMESTAMP":
                return Constants.FIELD_TYPE_TIME;
            case "INT":
            case "SMALLINT":
            case "MEDIUMINT":
            case "INTEGER":
            case "BIGINT":
                return Constants.FIELD_TYPE_INT;
            case "NUMBER":
            case "FLOAT":
            case "DOUBLE":
            case "DECIMAL":
                return Constants.FIELD_TYPE_FLOAT;
            case "BIT":
            case "TINYINT":
                return Constants.FIELD_TYPE_BOOL;
            default:
                return Constants.FIELD_TYPE_STRING;
        }
    }

    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
        // With paging off the SQL is returned unchanged, semicolon included.
        if (isPageEnable) {
            // Without an offset only the first limit rows are kept through a single rownum filter.
            if (offset == null) {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT * from ");
                builder.append("(");
                builder.append(sqlFix(sql));
                builder.append(")");
                builder.append(" ");
                builder.append(" WHERE rownum <= ");
                builder.append(limit.toString());
                builder.append(" ");
                return builder.toString();
            } else {
                // Offset acts as a 1-based page number, and values below 1 are treated as page 1.
                // For offset 3 and limit 10, start is 20 and end is 30, so rows 21 to 30 are
                // returned.
                offset = offset < 1 ? 1 : offset;
                Integer start = (offset - 1)*limit;
                Integer end = start + limit;
                // The inner rownum cap is applied before row_num is exposed, which lets the outer
                // query skip the first start rows; the numbers are passed as strings so
                // MessageFormat inserts them without digit grouping.
                String sqlTemplate = "SELECT * FROM ( SELECT DE_TMP.*, rownum row_num FROM ( {0} ) DE_TMP WHERE rownum <= {1} ) WHERE row_num > {2} ";
                return MessageFormat.format(sqlTemplate, sqlFix(sql), end.toString(), start.toString());
            }
        }
        return sql;
    }

    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
        // A default value wins over every other rule; date fields become TO_CHAR with a
        // granularity mask, and numeric fields are cast to DECIMAL only outside GROUP BY.
        String fieldName = "";
        // 如果该字段存在默认，则不需要其他处理
        if (x.getDefaultValue() != null) {
            fieldName = getFieldDefaultValue(x);
        } else {
            // 如果该字段存在日期函数，或数据类型為日期或時間型，则做日期model转换
            if(Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())) {
                // A null granularity yields the full timestamp mask, but a plain DATE without
                // granularity is narrowed to YYYY-MM-DD. The NULL granularity returns no mask,
                // which leaves the raw column.
                String format = transDateFormat(x.getDateGranularity(),null);
                if(Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null)
                    format = transDateFormat(DateGranularityEnum.y_M_d,null);
                // 没有传日期粒度 / 日期派分不存在 都是原始表字段
                if((isComputedField && x.getDateGranularity() == null) || format == null) {
                    fieldName = originField;
                } else {
                    fieldName = String.format("TO_CHAR(%s,'%s')",originField,format);
                }
            }
             // 非group by 的数值型字段需要做数据格式转换
            else if(!isGroupBy && Constants.FIELD_TYPE_INT.equals(x.getDataType())){
                fieldName = String.format("CAST(%s AS %s)",originField,"DECIMAL(20,0)");
            } else if (!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(x.getDataType())){
                fieldName = String.format("CAST(%s AS %s)",originField,"DECIMAL(20,8)");
            } else
                fieldName = originField;
        }
        // dsl请求时 fieldAliasMapping有值 之后为了content加上的查询 则直接取fieldName
        fieldAlias = fieldAliasMapping == null ? fieldAlias : fieldAliasMapping.get(fieldAlias);

        // The alias is always quoted with the Oracle keyword prefix, so callers pass it unquoted.
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(DataSourceTypeEnum.oracle.getKeywordPrefix() + fieldAlias + DataSourceTypeEnum.oracle.getKeywordPrefix())
                .fieldDefaultValue(x.getDefaultValue() != null)
                .build();
    }

    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField y, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = "";
        // Date formatting is applied to the column before aggregation, so an aggregate over a date
        // works on the formatted text.
        Aggregator aggregator = y.getAggregator();
        //对于时间类型的字段也做处理
        if(Constants.FIELD_TYPE_TIME.equals(y.getDataType()) || Constants.FIELD_TYPE_DATE.equals(y.getDataType())){
            String format = transDateFormat(y.getDateGranularity(),null);
            if(Constants.FIELD_TYPE_DATE.equals(y.getDataType()) && y.getDateGranularity() == null)
                format = transDateFormat(DateGranularityEnum.y_M_d,null);
            //没有传日期粒度 / 日期派分不存在 都是原始表字段
            if( isComputedField && y.getDateGranularity() == null || format == null )
                ;
            else
                originField = String.format("TO_CHAR(%s,'%s')",originField,format);
        }
        // Without an aggregator the column is used as is. Dimension-type data is aggregated
        // without casting, while numeric data is cast first, for example SUM(CAST(x AS
        // DECIMAL(20,0))) for an integer column.
        if(Objects.isNull(aggregator)){

            fieldName = originField;
        }else if(SQLConstants.DIMENSION_TYPE.contains(y.getDataType())){

            fieldName = String.format("%s(%s)",aggregator.getFunction(),aggregator.isDistinct()? "DISTINCT " + originField :originField);
        }else if(StringUtils.equalsIgnoreCase(aggregator.getFunction(),"avg")){
            // AVG casts its input and then casts the result to DECIMAL(20,8) again, so the average
            // of an integer column keeps its fractional digits.
            String cast = String.format("CAST(%s AS %s)",originField,y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)":"DECIMAL(20,8)");
            String agg = String.format("%s(%s)", aggregator.getFunction(), cast);
            fieldName = String.format("CAST(%s AS %s)",agg,"DECIMAL(20,8)");
        }else{
            String cast = String.format("CAST(%s AS %s)",originField,y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" :  "DECIMAL(20,8)");
            fieldName = String.format("%s(%s)", aggregator.getFunction(),aggregator.isDistinct()? "DISTINCT " + cast : cast);
        }
        // An explicit alias wins; otherwise the measure's field name is used, translated through
        // fieldAliasMapping when that map is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias : fieldAliasMapping == null ? y.getField() : fieldAliasMapping.get(y.getField());

        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(DataSourceTypeEnum.oracle.getKeywordPrefix() + fieldAlias + DataSourceTypeEnum.oracle.getKeywordPrefix())
                .build();
    }

    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        List<SQLObj> list = new ArrayList<>();
        PlaygroundFilter filter = measureField.getFilter();

        // Each child filter becomes one condition on originField, and all of them are joined with
        // the parent's logical operator inside parentheses; null is returned when there are no
        // children.
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();

        if(CollectionUtils.isNotEmpty(children) && children.size() > 0) {
            children.forEach(
                    f -> {
                        String whereTerm = transFilterTerm(f.getOperator());
                        String whereValue = "";

                        // The null and not_null operators need no right-hand value, while empty
                        // and not_empty compare against an empty string literal.
                        if (StringUtils.equalsIgnoreCase(f.getOperator(), "null")) {
                            whereValue = "";
                        } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")) {
                            whereValue = "";
                        } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "empty")) {
                            whereValue = "''";
                        } else if (StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")) {
                            whereValue = "''";
                        } else if (StringUtils.containsIgnoreCase(f.getOperator(), "in")) {
                            // 处理多选
                            whereValue = "('" + StringUtils.join(StringUtils.replace(f.getRightValue(), "'", "''").split(","), "','") + "')";
                        } else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
                            // 单引号转义，防止拼接注入
                            whereValue = "'%" + StringUtils.replace(f.getRightValue(), "'", "''") + "%'";
                        } else {
                            whereValue = String.format("'%s'", StringUtils.replace(f.getRightValue(), "'", "''"));
                        }
                        list.add(SQLObj.builder().whereField(originField).whereAlias(originField)
                                .whereTermAndValue(whereTerm + whereValue).build());
                    }
            );
        }

        List<String> strList = new ArrayList<>();
        list.forEach(ele->strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue()));
        return CollectionUtils.isNotEmpty(list)?"(" + String.join(" " + getLogic(logical) + " ",strList) + ")":null;
    }

    @Override
    public String getCubeField(ProgrammeBaseField dimension, String originField) {
        // Always returns null for Oracle.
        return null;
    }

    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter, List<SQLObj> measures) {
        List<String> strList = new ArrayList<>();

        String logical = filter.getLogical();
        List<PlaygroundHavingFilterChildren> children = filter.getChildren();

        if(!CollectionUtils.isEmpty(children) && children.size() > 0){
            children.forEach(
                    f->{

                        // Both sides may be aggregated: data type 1 means the right side is
                        // another SQL expression run through its own aggregator, while any other
                        // value is quoted as a literal with single quotes doubled.
                        String whereField = getAggregatorSql(f.getFieldSql(),f.getAggregator());

                        String whereTerm = transFilterTerm(f.getOperator());
                        String whereValue = "";

                        if(f.getDataType() == 1){
                            whereValue = getAggregatorSql(f.getDataSql(),f.getDataAggregator());
                        }else{
                            whereValue = String.format("'%s'",StringUtils.replace(String.valueOf(f.getData()), "'", "''"));
                        }
                        strList.add(whereField + whereTerm + whereValue);
                    }
            );
        }
        return CollectionUtils.isNotEmpty(strList)?"(" + String.join(" " + getLogic(logical) + " ",strList) + ")":null;
    }

    /**
     * The SQL is nested inside sub-queries for paging, where a trailing semicolon would be
     * invalid. Only a semicolon in the very last position is removed; on an empty string both
     * sides are -1, so substring(0, -1) throws.
     */
    private String sqlFix(String sql) {
        // 查询语句最后的分号
        if (sql.lastIndexOf(";") == (sql.length() - 1)) {
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql;
    }

    @Override
    public String transDateFormat(DateGranularityEnum granularity, String originField){
        // Returns Oracle TO_CHAR masks joined with "-", for example y_M gives "YYYY-MM". A null
        // granularity gives the full date-time mask, the NULL granularity returns null to mean no
        // formatting, and originField is not used.
        String split = "-";
        if(granularity == null){
            return "YYYY-MM-DD HH24:MI:SS";
        }
        switch( granularity){
            case NULL:
                return null;
            case y:
                return "YYYY";
            case Q:
                return "Q";
            case M:
                return "MM";
            case W:
                return "WW";
            case d:
                return "DD";
            case H:
                return "HH24";
            case y_Q:
                return "YYYY"+split+"Q";
            case y_M:
                return "YYYY"+split+"MM";
            case y_W:
                return"YYYY" + split + "WW";
            case y_M_d:
                return "YYYY"+split+"MM"+split+"DD";
            case H_m_s:
                return "HH24:MI:SS";
            case y_M_d_H:
                return "YYYY"+split+"MM"+split+"DD HH24";
            case y_M_d_H_m:
                return "YYYY"+split+"MM"+split+"DD HH24:MI";
            case y_M_d_H_m_s:
                return "YYYY"+split+"MM"+split+"DD HH24:MI:SS";
            default:
                return "YYYY-MM-DD HH24:MI:SS";
        }
    }

    /**
     * 超过30个字符的表路径别名替换为短名称
     */
    @Override
    public Map<String, String> getPlaygroundQuerySQL(PlaygroundQueryDTO queryDTO){

        Map<String, String> sqlMap =  super.getPlaygroundQuerySQL(queryDTO);

        DataModel dataModel = queryDTO.getDataModel();

        String keywordPrefix = queryDTO.getKeywordPrefix();

        // Table paths are taken from the prefix of each query field; with a strong relationship
        // every table of the model is checked instead.
        List<String> nodes = queryDTO.getQueryFields().stream().map(s-> s.split("__")[0]).distinct().collect(Collectors.toList());

        if(1 == dataModel.getStrongRelationship()){
            nodes = dataModel.getTables().stream().map(s->s.getPath()).distinct().collect(Collectors.toList());
        }


        if(null != nodes && nodes.size()>0){

            for(int i = 0; i< nodes.size(); i++) {

                String node = nodes.get(i);

                // Paths over 30 characters are replaced by their last dot-separated segment plus
                // "_" and the list index. For example, "schema.sales_order_line_items_2024" at
                // index 2 becomes sales_order_line_items_2024_2, and the index keeps two paths
                // with the same last segment apart. A path with no dot keeps its full text before
                // the suffix.
                if(node.length()>30){
                    String oldNode = keywordPrefix + node +keywordPrefix;

                    String newNode = keywordPrefix + (node.substring(node.lastIndexOf(".")+1)).concat( "_" ).concat(String.valueOf(i)) +keywordPrefix;

                    // The replacement is plain text on both quoted forms, so selectSQL and
                    // totalSQL must both exist in the parent's map.
                    sqlMap.put("selectSQL",sqlMap.get("selectSQL").replace(oldNode,newNode));
                    sqlMap.put("totalSQL",sqlMap.get("totalSQL").replace(oldNode,newNode));
                }

            }

        }
        log.info("query generateSql:{}", JSONObject.toJSONString(sqlMap));

        return sqlMap;
    }

    @Override
    protected String getDataBaseFilterWhereTerm(PlaygroundFilter f, Map<String, PlaygroundBaseField> fieldMap, Boolean isDefault, String whereValue) {
        // The left value must be present in fieldMap. Between operators and default operators get
        // Oracle-specific values from the service chosen by the right-hand type; any other
        // operator keeps the whereValue passed in.
        String rightValue = f.getRightValue();
        Integer  dataType = fieldMap.get(f.getLeftValue()).getDataType();

        String rightType = f.getRightType();
        if(StringUtils.containsIgnoreCase(f.getOperator(),"between")){
            whereValue = getWhereFieldService(rightType).betweenOracle(rightValue, fieldMap, dataType, getEscapeCharsFunction());

        }else if(isDefault) {
            whereValue = getWhereFieldService(rightType).defaultOperatorOracle(rightValue, dataType, getWhereValueFmt(), getEscapeCharsFunction());
        }
        return whereValue;
    }

    @Override
    public void

    handleSort(List<SQLObj> orders,Boolean enablePage) {
        // Ordering by a selected column uses its alias, which must be double-quoted to match the
        // quoted select alias. When alias and field are equal, the entry is an unselected
        // expression and stays unquoted.
        orders.forEach(orderObj -> {
            String orderAlias = orderObj.getOrderAlias();
            // oracle排序别名需要加双引号, 未查询字段的表达式不加
            if (!Objects.equals(orderAlias, orderObj.getOrderField())) {
                orderAlias = "\"" + orderAlias + "\"";
            }
            orderObj.setOrderAlias(orderAlias);
        });
    }

    @Override
    public List<String> getBooleanLegalValue() {
        return OracleConstants.BOOL_LEGAL_VALUE;
    }
}
