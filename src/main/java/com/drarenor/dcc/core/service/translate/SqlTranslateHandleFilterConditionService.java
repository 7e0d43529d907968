/*
 * Turns the context's filter field map into SQL field details and builds the query's WHERE
 * fragments from them. handle passes the map to handleWhereFilter, which first replaces each map
 * value in place. Computed fields are reused as they are, and plain "table__field" keys get a new
 * PlaygroundBaseField carrying the origin SQL and the model data type. processFilterFunction then
 * adds dialect-specific date-format copies for DATEFORMAT conditions. Only after both steps are
 * the query filter, the other filter and the fixed conditions translated, and the non-empty
 * fragments are stored on the context as its wheres.
 */
package com.drarenor.dcc.core.service.translate;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.enums.FilterFunctionEnum;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.mysql.MysqlSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.oracle.OracleSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.pg.PgSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.sqlserver.SqlServerSqlTranslatorProvider;
import com.drarenor.dcc.core.util.BeanUtil;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlTranslateHandleFilterConditionService extends CommonSqlTranslatorProvider {
    private static final Logger log = LoggerFactory.getLogger(SqlTranslateHandleFilterConditionService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        return handle(context);

    }

    /**
     * 替换filterFieldMap中的值为PlaygroundBaseField
     * 处理filter,filterFieldMap保存了PlaygroundFilter中每个leftValue对应的sql相关信息
     */
    private GenerateSqlContext handle(GenerateSqlContext context) {
        Map<String, PlaygroundBaseField> filterFieldMap = context.getFilterFieldMap();
        Iterator<Map.Entry<String, PlaygroundBaseField>> filterFieldMapIterator = filterFieldMap.entrySet().iterator();
        // The iterator and filterFieldMap come from the same map, so the values replaced through
        // the iterator are what the date-format and filter translation steps later read.
        List<String> wheres = handleWhereFilter(context.getPlaygroundQuery(),
                context.getParams(),
                context.getOtherFilter(),
                context.getFixedFields(),
                context.getFixedConditions(),
                filterFieldMapIterator,
                context.getComputedFieldMap(),
                context.getModelFieldMap(),
                context.getKeywordPrefix(),
                context.getFilterFieldMap());
        context.setWheres(wheres);

        return context;
    }

    private List<String> handleWhereFilter(PlaygroundQuery playgroundQuery,
                                           Map<String, String> params,
                                           PlaygroundFilter otherFilter,
                                           List<String> fixedFields,
                                           List<Map<String, String>> fixedConditions,
                                           Iterator<Map.Entry<String, PlaygroundBaseField>> filterFieldMapIterator,
                                           Map<String, PlaygroundComputedField> computedFieldMap,
                                           Map<String, Map<String, ModelField>> modelFieldMap,
                                           String keywordPrefix,
                                           Map<String, PlaygroundBaseField> filterFieldMap) {
        // Values are swapped through Map.Entry.setValue and removals go through the iterator, so
        // the map can change while it is being walked.
        while (filterFieldMapIterator.hasNext()) {
            Map.Entry<String, PlaygroundBaseField> entry = filterFieldMapIterator.next();
            String key = entry.getKey();
            PlaygroundComputedField computedField = computedFieldMap.get(key);
            if (computedField == null) {
                // 普通字段
                String[] split = key.split("__");
                // Plain keys must be "table__field": for example "orders__amount" looks up
                // modelFieldMap.get("orders").get("amount"), so the table part has to exist in
                // modelFieldMap.
                ModelField fieldDTO = modelFieldMap.get(split[0]).get(split[1]);
                // A tenantsid key with no model field is dropped from the map, so no condition can
                // resolve it and the data type lookup below is not reached with a null field.
                if ("tenantsid".equalsIgnoreCase(split[1]) && Objects.isNull(fieldDTO)) {
                    filterFieldMapIterator.remove();
                    continue;
                }
                PlaygroundBaseField playgroundBaseField = new PlaygroundBaseField();
                playgroundBaseField.setSql(doGetOriginField(key));
                playgroundBaseField.setField(key);
                playgroundBaseField.setDataType(fieldDTO.getDataType());
                entry.setValue(playgroundBaseField);
            } else {
                entry.setValue(computedField);
            }

        }

        // 针对df函数做处理
        processFilterFunction(filterFieldMap, playgroundQuery);
        // 自定义条件筛选
        String customWheres = doGetCustomFilterWhere(playgroundQuery.getFilter(), filterFieldMap, playgroundQuery.getParams(), params);
        // 其他条件筛选
        String otherWheres = doGetCustomFilterWhere(otherFilter, filterFieldMap, null, null);
        // 固定条件筛选
        String fixedWheres = doTransCustomFixedList(fixedFields, fixedConditions);

        List<String> wheres = new ArrayList<>();
        // Fragments are kept in the order custom, fixed, other, and empty ones are left out, so
        // with no conditions at all the list stays empty.
        addWheres(wheres, customWheres, fixedWheres, otherWheres);
        return wheres;
    }


    private void processFilterFunction(Map<String, PlaygroundBaseField> filterFieldMap, PlaygroundQuery playgroundQuery) {
        PlaygroundFilter filter = playgroundQuery.getFilter();
        // Without a filter or a dialect no date-format rewrite happens, and DATEFORMAT conditions
        // keep their plain left values.
        if (filter == null) {
            return;
        }
        String dialect = playgroundQuery.getDialect();
        if (StringUtils.isBlank(dialect)) {
            return;
        }
        // Only the root's children and their descendants are examined; a function flag on the root
        // filter itself is not processed.
        List<PlaygroundFilter> children = filter.getChildren();
        processDf(children, filterFieldMap, dialect);
    }

    private void processDf(List<PlaygroundFilter> filters, Map<String, PlaygroundBaseField> filterFieldMap, String dbType) {
        if (CollectionUtils.isEmpty(filters)) {
            return;
        }
        for (PlaygroundFilter child : filters) {
            List<PlaygroundFilter> grandchildren = child.getChildren();
            // dateFormat函数的话对其leftValue对应字段的副本的sql进行处理, 以"字段#格式"为键只作用于本条件
            if (child.isFieldFunctionFlag() && FilterFunctionEnum.DATEFORMAT.getType().equals(child.getFieldFunctionType())) {
                // For example, a condition on "orders__created" with function params "y_Q" gets a
                // copy whose SQL is the formatted expression, stored under "orders__created#y_Q",
                // while "orders__created" keeps its plain SQL for other conditions. Two conditions
                // with the same field and format share one key.
                PlaygroundBaseField playgroundBaseField = new PlaygroundBaseField();
                BeanUtil.copyBeanProp(playgroundBaseField, filterFieldMap.get(child.getLeftValue()));
                processDateFormat(playgroundBaseField, child, dbType);
                child.setLeftValue(child.getLeftValue() + "#" + child.getFunctionParams());
                filterFieldMap.put(child.getLeftValue(), playgroundBaseField);
            }
            // Nested filter groups are walked recursively, so conditions at any depth are
            // rewritten.
            if (!CollectionUtils.isEmpty(grandchildren)) {
                processDf(grandchildren, filterFieldMap, dbType);
            }
        }
    }

    /**
     * dateFormat func处理
     *
     * @param playgroundBaseField
     * @param child
     */
    private void processDateFormat(PlaygroundBaseField playgroundBaseField, PlaygroundFilter child, String dbType) {
        playgroundBaseField.setSql(generateDateFormatFunction(dbType, playgroundBaseField.getSql(), child.getFunctionParams()));
    }

    /**
     * The target format must be the exact name of a DateGranularityEnum constant. This is checked
     * before the dialect, so an unknown format throws even for a dialect that would return the
     * field unchanged. The dialect is matched case-insensitively and must not be null.
     */
    public static String generateDateFormatFunction(String databaseType, String fieldName, String targetFormat) {

        String function = "";
        //设定模型中心的时间格式
        DateGranularityEnum dateGranularityEnum;
        try {
            //判断是否符合模型中心规范的时间格式
            dateGranularityEnum = DateGranularityEnum.valueOf(targetFormat);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("时间格式不符合模型中心约定格式。" + "传入时间格式" + targetFormat);
        }
        //根据不同数据库获取时间函数
        switch (databaseType.toLowerCase()) {
            case "mysql":
                //getCubeField按精度格式化时间字段, Q和y_Q的模板用quarter填充
                ProgrammeBaseField timeField = new ProgrammeBaseField();
                timeField.setDataType(Constants.FIELD_TYPE_TIME);
                timeField.setDateGranularity(dateGranularityEnum);
                // The time field carries only the data type and granularity that getCubeField is
                // given here.
                function = new MysqlSqlTranslatorProvider().getCubeField(timeField, fieldName);
                break;
            case "oracle":
                OracleSqlTranslatorProvider oracleSqlTranslatorProvider = new OracleSqlTranslatorProvider();
                String oracleFormat = oracleSqlTranslatorProvider.transDateFormat(dateGranularityEnum, fieldName);
                // When Oracle has no pattern for the granularity, the field is used unformatted;
                // otherwise, with field t.created and pattern P, the result is
                // TO_CHAR(t.created,'P').
                function = oracleFormat == null ? fieldName : String.format("TO_CHAR(%s,'%s')", fieldName, oracleFormat);
                break;
            case "sqlserver":
                SqlServerSqlTranslatorProvider sqlServerSqlTranslatorProvider = new SqlServerSqlTranslatorProvider();
                // The SQL Server result is used as the whole expression rather than wrapped in
                // TO_CHAR, and a null result falls back to the bare field.
                function = StringUtils.defaultString(sqlServerSqlTranslatorProvider.transDateFormat(dateGranularityEnum, fieldName), fieldName);
                break;
            case "postgresql":
                PgSqlTranslatorProvider pgSqlTranslatorProvider = new PgSqlTranslatorProvider();
                String pgFormat = pgSqlTranslatorProvider.transDateFormat(dateGranularityEnum, fieldName);
                function = pgFormat == null ? fieldName : String.format("TO_CHAR(%s,'%s')", fieldName, pgFormat);
                break;
            // Dialects not listed above get the field unformatted.
            default:
                function = fieldName;
        }

        return function;
    }


    /**
     * Appends the conditions in argument order, skipping empty ones.
     */
    private void addWheres(List<String> wheres, String... conditions) {
        for (String condition : conditions) {
            if (StringUtils.isNotEmpty(condition)) {
                wheres.add(condition);
            }
        }
    }
}
