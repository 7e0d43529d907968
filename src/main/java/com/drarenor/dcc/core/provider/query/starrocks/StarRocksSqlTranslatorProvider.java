/*
 * Turns playground query pieces into StarRocks SQL text. It maps column type names to internal
 * field-type codes, renders dimension and measure expressions with date formatting, casts and
 * aggregators, builds measure and having conditions from escaped literals, and appends LIMIT
 * clauses. getPlaygroundQuerySQL ties these together through the inherited
 * createPlaygroundQuerySQL and returns a map with a "selectSQL" entry, plus a "totalSQL" entry
 * when paging is on. For whole-record paging it first pages the distinct primary keys of the main
 * entity in a subquery, then joins that page back to the main table, so the page boundary falls on
 * records rather than on joined rows.
 */
package com.drarenor.dcc.core.provider.query.starrocks;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.constant.datasource.StarRocksConstants;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundPage;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * StarRocks variant of the common translator: the inherited query building calls back into these
 * overrides for quoting, types, expressions, literals and paging.
 */
public class StarRocksSqlTranslatorProvider extends CommonSqlTranslatorProvider{

    @Override
    public String keywordPrefix() {
        // Identifiers are wrapped with this same string on both sides, as the aliases built below
        // show.
        return DataSourceTypeEnum.StarRocks.getKeywordPrefix();
    }

    @Override
    public Integer transFieldType(String fieldType) {
        // fieldType must be non-null. Unknown types fall back to string, and BIT and TINYINT map to
        // boolean.
        fieldType = fieldType.toUpperCase();
        // Matching is on the uppercased name, so "varchar" hits the string case; a name with a
        // length or precision suffix, such as "DECIMAL(10,2)", matches no case and falls to the
        // default.
        switch (fieldType) {
            case "CHAR":
            case "VARCHAR":
            case "TEXT":
            case "TINYTEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
            case "ENUM":
                // 字符串类型
                return Constants.FIELD_TYPE_STRING;
            case "DATE":
                // 日期类型
                return Constants.FIELD_TYPE_DATE;
            case "TIME":
            case "YEAR":
            case "DATETIME":
            case "TIMESTAMP":
                // 时间类型
                return Constants.FIELD_TYPE_TIME;
            case "INT":
            case "SMALLINT":
            case "MEDIUMINT":
            case "INTEGER":
            case "BIGINT":
            case "LONG":
                // 数值类型
                return Constants.FIELD_TYPE_INT;
            case "FLOAT":
            case "DOUBLE":
            case "DECIMAL":
                // 小数类型
                return Constants.FIELD_TYPE_FLOAT;
            case "BIT":
            case "TINYINT":
                return Constants.FIELD_TYPE_BOOL;
            default:
                // 字符串类型
                return Constants.FIELD_TYPE_STRING;
        }
    }


    @Override
    public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
        // The offset argument is a 1-based page number, and values below 1 are raised to 1; for
        // example, page 3 with limit 20 gives (3-1)*20 = 40 and " LIMIT 40,20". With a null page
        // number only the row limit is added, and with paging off the SQL is returned unchanged.
        if(isPageEnable) {
            if(offset == null) {
                sql += " LIMIT " + limit;
            } else {
                offset = offset < 1 ? 1 : offset;
                offset = (offset - 1) * limit;
                sql += String.format(" LIMIT %d,%d", offset, limit);
            }
        }
        return sql;
    }


    @Override
    public SQLObj getDimensionField(PlaygroundDimensionField x, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
        String fieldName = "";
        // A default value takes precedence over every type-based rendering, and that choice is
        // reported through the fieldDefaultValue flag of the result.
        if(x.getDefaultValue() != null) {
            fieldName = getFieldDefaultValue(x);
        } else if(Constants.FIELD_TYPE_TIME.equals(x.getDataType()) || Constants.FIELD_TYPE_DATE.equals(x.getDataType())) {
            String format = transDateFormat(x.getDateGranularity(), null);
            // A DATE field without a granularity is still rendered in the y_M_d format rather than
            // left raw.
            if (Constants.FIELD_TYPE_DATE.equals(x.getDataType()) && x.getDateGranularity() == null) {
                format = transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            // The raw column is kept for a computed field that has no granularity, or when the
            // granularity has no format.
            if((isComputedField && x.getDateGranularity() == null) || format == null) {
                fieldName = originField;
            } else if(x.getDateGranularity() == DateGranularityEnum.Q) {
                // For Q the format acts as a template with one slot, filled with quarter(col); y_Q
                // fills two slots, the year through DATE_FORMAT with %Y and then the quarter.
                fieldName = String.format(format, String.format("quarter(%s)", originField));
            } else if(x.getDateGranularity() == DateGranularityEnum.y_Q) {
                fieldName = String.format(format,
                        String.format("DATE_FORMAT(%s,'%s')", originField, "%Y"),
                        String.format("quarter(%s)", originField));
            } else {
                fieldName = String.format("DATE_FORMAT(%s,'%s')", originField, format);
            }
        } else if(!isGroupBy && Constants.FIELD_TYPE_INT.equals(x.getDataType())) {
            fieldName = String.format("CAST(%s AS %s)", originField, "DECIMAL(20,0)");
        } else if(!isGroupBy && Constants.FIELD_TYPE_FLOAT.equals(x.getDataType())) {
            fieldName = String.format("CAST(%s AS %s)", originField, "DECIMAL(20,6)");
        } else {
            fieldName = originField;
        }

        // When a mapping is given, the alias is replaced by its mapped value; otherwise it is used
        // as passed, and it is then quoted with the keyword prefix.
        fieldAlias = fieldAliasMapping == null
                ? fieldAlias
                : fieldAliasMapping.get(fieldAlias);
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(keywordPrefix() + fieldAlias + keywordPrefix())
                .fieldDefaultValue(x.getDefaultValue() != null)
                .build();
    }

    @Override
    public SQLObj getMeasureFields(PlaygroundMeasureField y, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
        String fieldName = "";
        // The aggregator may be null, which leaves the (possibly date-formatted) column without
        // any aggregation.
        Aggregator aggregator = y.getAggregator();

        // 日期类型
        if(Constants.FIELD_TYPE_TIME.equals(y.getDataType()) || Constants.FIELD_TYPE_DATE.equals(y.getDataType())) {
            // 日期转换
            String format = transDateFormat(y.getDateGranularity(), null);
            if (Constants.FIELD_TYPE_DATE.equals(y.getDataType()) && y.getDateGranularity() == null) {
                format = transDateFormat(DateGranularityEnum.y_M_d, null);
            }
            // Measure dates are formatted unless the field is computed and has no granularity, or
            // the granularity has no format.
            if((!isComputedField || y.getDateGranularity() != null) && format != null) {
                if(y.getDateGranularity() == DateGranularityEnum.Q) {
                    originField = String.format(format, String.format("quarter(%s)", originField));
                } else if(y.getDateGranularity() == DateGranularityEnum.y_Q) {
                    originField = String.format(format,
                            String.format("DATE_FORMAT(%s,'%s')", originField, "%Y"),
                            String.format("quarter(%s)", originField));
                } else {
                    originField = String.format("DATE_FORMAT(%s,'%s')", originField, format);
                }
            }
        }

        // Date formatting above rewrites originField first, so every branch here aggregates the
        // formatted expression. Dimension-type data is aggregated as is; numeric data is cast
        // before aggregating, and the cast branches need a non-null data type. For example, a
        // non-distinct sum over INT column t.a gives sum(CAST(t.a AS DECIMAL(20,0))), while avg
        // over a FLOAT column gives CAST(avg(CAST(t.a AS DECIMAL(20,6))) AS DECIMAL(20,6)). The
        // avg branch does not add DISTINCT.
        if(Objects.isNull(aggregator)) {
            // 无聚合函数
            fieldName = originField;
        } else if(SQLConstants.DIMENSION_TYPE.contains(y.getDataType())) {
            // 维度字段
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + originField : originField);
        } else if(StringUtils.equalsIgnoreCase(aggregator.getFunction(), "avg")) {
            // view中转换整数
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)");
            // avg聚合函数
            String agg = String.format("%s(%s)", aggregator.getFunction(), cast);
            fieldName = String.format("CAST(%s AS %s)", agg, "DECIMAL(20,6)");
        } else {
            // view中转换整数
            String cast = String.format("CAST(%s AS %s)", originField, y.getDataType().equals(Constants.FIELD_TYPE_INT) ? "DECIMAL(20,0)" : "DECIMAL(20,6)");
            // 带聚合函数
            fieldName = String.format("%s(%s)", aggregator.getFunction(), aggregator.isDistinct() ? "DISTINCT " + cast : cast);
        }

        // A non-blank explicit alias wins; otherwise the measure's field name is used, looked up
        // in the mapping when one is given.
        fieldAlias = StringUtils.isNotBlank(fieldAlias) ? fieldAlias :
                fieldAliasMapping == null
                        ? y.getField()
                        : fieldAliasMapping.get(y.getField());
        return SQLObj.builder()
                .fieldName(fieldName)
                .fieldAlias(keywordPrefix() + fieldAlias + keywordPrefix())
                .build();
    }

    @Override
    public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
        // The measure's filter is dereferenced directly, so it must be non-null. Each child
        // condition is written against the quoted fieldAlias, giving "alias" followed by operator
        // and value.
        List<SQLObj> list = new ArrayList<>();

        PlaygroundFilter filter = measureField.getFilter();
        String logical = filter.getLogical();
        List<PlaygroundFilter> children = filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size() > 0) {
            children.forEach(f -> {
                // 运算符
                String whereTerm = transFilterTerm(f.getOperator());
                // 条件值
                String whereValue = "";
                // The operator branches are tried in order: null and not_null take no value, and
                // empty and not_empty compare to ''. Because "in" is matched by substring, any
                // operator containing it takes the list form, and this check runs before the like
                // check.
                if(StringUtils.equalsIgnoreCase(f.getOperator(), "null")) {
                    whereValue = "";
                } else if(StringUtils.equalsIgnoreCase(f.getOperator(), "not_null")) {
                    whereValue = "";
                } else if(StringUtils.equalsIgnoreCase(f.getOperator(), "empty")) {
                    whereValue = "''";
                } else if(StringUtils.equalsIgnoreCase(f.getOperator(), "not_empty")) {
                    whereValue = "''";
                } else if(StringUtils.containsIgnoreCase(f.getOperator(), "in")) {
                    // Right values are split on commas with empty tokens kept, so "a,,b" becomes
                    // ('a','','b') and each item is escaped.
                    whereValue = "('" + joinLiteralValues(StringUtils.splitPreserveAllTokens(f.getRightValue(), ",")) + "')";
                } else if(StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
                    // A like operator matches the escaped value anywhere in the field by wrapping
                    // it in % on both sides.
                    whereValue = "'%" + escapeLiteral(f.getRightValue()) + "%'";
                } else {
                    // Every other operator puts the escaped value into the inherited value
                    // template.
                    whereValue = String.format(getWhereValueFmt(), escapeLiteral(f.getRightValue()));
                }
                list.add(SQLObj.builder()
                        .whereField(fieldAlias).whereAlias(fieldAlias)
                        .whereTermAndValue(whereTerm + whereValue)
                        .build());
            });
        }
        List<String> strList = new ArrayList<>();
        list.forEach(ele -> strList.add(ele.getWhereField() + " " + ele.getWhereTermAndValue()));
        // Null is returned when there are no child conditions, so callers must handle null;
        // otherwise the conditions are joined with the filter's logical operator and wrapped in
        // parentheses.
        return CollectionUtils.isNotEmpty(list) ?
                "(" + String.join(" " + getLogic(logical) + " ", strList ) + ")" : null;
    }

    /**
     * 获取Having条件字符串
     * @param filter    PlaygroundHavingFilter
     * @param measures  SQLObj list
     * @return   String
     */
    @Override
    public String getHavingWheres(PlaygroundHavingFilter filter, List<SQLObj> measures) {
        // Each having condition is the aggregated field SQL, then the operator, then a value,
        // joined with no added spaces; the pieces come from the inherited getAggregatorSql and
        // transFilterTerm.
        List<String> strList = new ArrayList<>();

        String logical = filter.getLogical();
        List<PlaygroundHavingFilterChildren> children = filter.getChildren();
        if(!CollectionUtils.isEmpty(children) && children.size() > 0) {
            children.forEach(f -> {
                // 条件字段
                String whereField = getAggregatorSql(f.getFieldSql(), f.getAggregator());
                // 运算符
                String whereTerm = transFilterTerm(f.getOperator());
                // 条件值
                String whereValue = "";
                // Data type 1 makes the right-hand side another aggregated expression; any other
                // type makes it an escaped literal placed in the value template.
                if(f.getDataType() == 1) {
                    whereValue = getAggregatorSql(f.getDataSql(), f.getDataAggregator());
                } else {
                    whereValue = String.format(getWhereValueFmt(), escapeLiteral(f.getData()));
                }
                strList.add(whereField + whereTerm + whereValue);
            });
        }
        // Like the measure conditions, null means no conditions, and anything else is
        // parenthesised and joined by the filter's logic.
        return CollectionUtils.isNotEmpty(strList) ?
                "(" + String.join(" " + getLogic(logical) + " ", strList) + ")" : null;
    }

    @Override
    public String getCubeField(ProgrammeBaseField dimension, String originField) {
        String whereKey = "";
        // Only TIME fields are formatted here; DATE and all other types return the column
        // unchanged.
        if (Constants.FIELD_TYPE_TIME.equals(dimension.getDataType())) {
            String format = transDateFormat(dimension.getDateGranularity(), null);
            if (dimension.getDateGranularity() == DateGranularityEnum.Q) {
                whereKey = String.format(format, String.format("quarter(%s)", originField));
            } else if (dimension.getDateGranularity() == DateGranularityEnum.y_Q) {
                whereKey = String.format(format,
                        String.format("DATE_FORMAT(%s,'%s')", originField, "%Y"),
                        String.format("quarter(%s)", originField));
            } else {
                // Granularities other than Q and y_Q use DATE_FORMAT, or leave the raw column when
                // there is no format for the granularity.
                whereKey = format == null ? originField : String.format("DATE_FORMAT(%s,'%s')", originField, format);
            }
        } else {
            whereKey = originField;
        }
        return whereKey;
    }

    @Override
    public List<String> getBooleanLegalValue() {
        // Returns the StarRocks constant list of accepted boolean values.
        return StarRocksConstants.BOOL_LEGAL_VALUE;
    }

    @Override
    protected String escapeValue(String str) {
        // 反斜杠也转义
        return escapeLiteral(str);
    }

    private static String escapeLiteral(Object value) {
        // Backslashes are doubled and single quotes are doubled, so O'B\ becomes O''B\\; any
        // non-string value is first turned into text with String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Accepts an Iterable, an array or a single value; null elements become empty items. The items
     * are joined with ',' between them and no outer quotes, so ["a","b'c"] yields a','b''c and the
     * caller adds the enclosing quotes.
     */
    private static String joinLiteralValues(Object value) {
        List<String> items = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object o : (Iterable<?>) value) {
                items.add(o == null ? "" : escapeLiteral(o));
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                items.add(o == null ? "" : escapeLiteral(o));
            }
        } else if (value != null) {
            items.add(escapeLiteral(value));
        }
        return String.join("','", items);
    }

    @Override
    public Map<String, String> getPlaygroundQuerySQL(PlaygroundQueryDTO queryDTO) {
        Map<String, String> sqlMap = new HashMap<>();
        SQLObj tableObj = SQLObj.builder()
                .tableName(queryDTO.getTableSqlJoin())
                .build();

        PlaygroundPage page = queryDTO.getPage();
        // Page type 1 pages by whole record: the page limit applies to main-entity keys.
        if (page.isEnable() && Objects.equals(page.getPageType(), 1)) {
            // The main entity is the first model table whose type equals TABLE_ONE; without one,
            // whole-record paging fails through Asserts.fail.
            Optional<ModelTable> first = queryDTO.getDataModel().getTables().stream().filter(table -> Objects.equals(table.getType(), ModelEnum.TABLE_ONE.getValue())).findFirst();
            if (!first.isPresent()) {
                Asserts.fail("整单分页不支持模型中无主实体");
            }
            ModelTable mainTable = first.get();

            String keywordPrefix = keywordPrefix();
            // Only columns with primaryKey 1 are kept. Each is selected and grouped as the quoted
            // table path plus the column code, with the bare code as its alias.
            List<SQLObj> mainTableFields = mainTable.getFields().stream().filter(s -> Objects.equals(s.getPrimaryKey(), 1)).map(
                    s -> {
                        String originField = String.format("%s%s%s.%s", keywordPrefix, mainTable.getPath(), keywordPrefix, s.getCode());
                        return SQLObj.builder().fieldName(originField)
                                .fieldAlias(s.getCode()).fieldGroup(originField).build();
                    }
            ).collect(Collectors.toList());
            String mainTableFieldAlias = "";
            // Field indexes are 1-based, and the aliases are comma-joined, e.g. two keys id and
            // tenant give "id,tenant" for the outer DISTINCT.
            for (int i = 0; i < mainTableFields.size(); i++) {
                mainTableFields.get(i).setFieldIndex(i + 1);
                mainTableFieldAlias = mainTableFieldAlias.concat(mainTableFields.get(i).getFieldAlias());
                if (i < mainTableFields.size() - 1) {
                    mainTableFieldAlias = mainTableFieldAlias.concat(",");
                }
            }

            //生成子查询sql
            ArrayList<SQLObj> xFields = new ArrayList<>(mainTableFields);

            // Each order keeps its direction and sorts by its order field, or by its alias when
            // the field is blank. An order with a field and an alias other than "1" is also
            // selected as order0, order1 and so on, so that the inner DISTINCT query can sort by
            // it.
            List<SQLObj> tempOrders = new ArrayList<>(queryDTO.getOrders().size()) ;
            for (int i = 0; i < queryDTO.getOrders().size(); i++) {
                SQLObj order = queryDTO.getOrders().get(i);
                SQLObj temp = SQLObj.builder().orderAlias(StringUtils.isBlank(order.getOrderField())?order.getOrderAlias():order.getOrderField())
                        .orderDirection(order.getOrderDirection()).build();
                tempOrders.add(temp);
                if(StringUtils.isNotBlank(order.getOrderField()) && !"1".equals(order.getOrderAlias())) {
                    temp.setFieldName(order.getOrderField());
                    temp.setFieldAlias("order" + i);
                    xFields.add(temp);
                }
            }
            // The key subquery carries only the key columns, the extra order columns, the where
            // conditions and the orders; measures and having conditions are left out.
            PlaygroundQueryDTO clone = PlaygroundQueryDTO.builder()
                    .xFields(xFields)
                    .distinct(true)
                    .wheres(queryDTO.getWheres())
                    .orders(tempOrders)
                    .build();

            String tmpSql = createPlaygroundQuerySQL(tableObj, clone);
            // The outer query reduces the rows to distinct key sets and then pages them, so page 2
            // of size 10 selects key sets 11 to 20 rather than rows 11 to 20.
            tmpSql = String.format("SELECT DISTINCT %s FROM ( %s ) AS tmp_1 ", mainTableFieldAlias, tmpSql);
            String tmpSqlWithLimit = createQuerySqlWithLimit(tmpSql, page.isEnable(), page.getPageNo(), page.getPageSize());

            //截取表达式
            String tableSqlJoin = queryDTO.getTableSqlJoin();
            // splitStrOne is the leading table clause, ending six characters before the first
            // "JOIN" (or at the end when there is none), and splitStrTwo is the remaining join
            // text. Splitting the leading clause on AS, or on whitespace for Oracle, must leave
            // the main table alias at index 1.
            int splitIndex = tableSqlJoin.indexOf("JOIN") != -1?tableSqlJoin.indexOf("JOIN") - 6:tableSqlJoin.length();
            String splitStrOne = tableSqlJoin.substring(0,splitIndex);
            String splitStrTwo = tableSqlJoin.substring(splitIndex);
            String[] splitTable = splitStrOne.split("\\s+AS\\s+");

            if (queryDTO.isOracle()){
                //oracle表字段和别名以空格相隔
                splitTable = splitStrOne.split("\\s+");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mainTableFields.size(); i++) {
                SQLObj mainTableField = mainTableFields.get(i);
                // Each key column is matched as tmp.`code` = alias.code, and the matches are
                // joined with "and".
                sb.append(String.format("tmp.%s%s%s = %s.%s",keywordPrefix,mainTableField.getFieldAlias(),keywordPrefix,splitTable[1].trim(),mainTableField.getFieldAlias()));
                if (i != mainTableFields.size() -1){
                    sb.append(" and ");
                }
            }
            // Builds "(paged keys) tmp JOIN main-table-clause on key matches", then appends the
            // remaining joins when more than one character of them is left.
            String secondSqlJoin = "(".concat(tmpSqlWithLimit).concat(")").concat(" tmp").concat(" JOIN ").concat(splitStrOne).concat(" on ").concat(sb.toString());

            if (splitStrTwo.length()>1){
                secondSqlJoin = secondSqlJoin.concat(" ").concat(splitStrTwo);
            }

            SQLObj secondTableObj = SQLObj.builder().tableName(secondSqlJoin).build();
            // The final select is produced by the inherited handleAfterQuerySql over this joined
            // table expression instead of the original table join.
            String sql = handleAfterQuerySql(queryDTO, secondTableObj);
            sqlMap.put("selectSQL", sql);

            // The total is built from the key columns alone, grouped, over the same where
            // conditions, so it counts records rather than rows; show type 2 forces DISTINCT.
            PlaygroundQueryDTO totalQuery = PlaygroundQueryDTO.builder()
                    .distinct(queryDTO.getShowType() == 2 ? true : queryDTO.isDistinct())
                    .xFields(mainTableFields)
                    .groupFlag(true)
                    .wheres(queryDTO.getWheres())
                    .useGroupUseAlias(queryDTO.isUseGroupUseAlias())
                    .useGroupUseOriginal(queryDTO.isUseGroupUseOriginal()).build();
            String totalCountSql = createPlaygroundQuerySQL(tableObj, totalQuery);
            sqlMap.put("totalSQL", getTotalCount(totalCountSql));
        } else {
            // Ordinary paging adds LIMIT directly to the full query.
            String sql = createPlaygroundQuerySQL(tableObj, queryDTO);
            sqlMap.put("selectSQL", createQuerySqlWithLimit(sql, page.isEnable(), page.getPageNo(), page.getPageSize()));

            if (page.isEnable()) {
                // The count query copies the fields, grouping and both where and having
                // conditions, but not the orders or the page, so the total is not affected by
                // sorting or the limit.
                PlaygroundQueryDTO clone = PlaygroundQueryDTO.builder()
                    .distinct(queryDTO.isDistinct())
                    .xFields(queryDTO.getXFields())
                    .yFields(queryDTO.getYFields())
                    .groupFlag(queryDTO.isGroupFlag())
                    .wheres(queryDTO.getWheres())
                    .yWheres(queryDTO.getYWheres())
                    .useGroupUseAlias(queryDTO.isUseGroupUseAlias())
                    .useGroupUseOriginal(queryDTO.isUseGroupUseOriginal()).build();
                String totalCountSql = createPlaygroundQuerySQL(tableObj, clone);

                sqlMap.put("totalSQL",  getTotalCount(totalCountSql));
            }
        }

        // Without paging the map holds only "selectSQL".
        return sqlMap;
    }

}
