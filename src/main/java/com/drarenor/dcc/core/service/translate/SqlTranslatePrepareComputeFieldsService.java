/*
 * Prepares the lookup data that later translation steps read from `GenerateSqlContext`.
 * `preComputeFields` derives the keyword prefix from the data source type, indexes model tables by
 * path, and builds alias maps for subquery tables. It then asks the data model for its field map,
 * rewrites each computed field's expression into SQL, and keeps only the fixed-filter values that
 * belong to fixed fields. All of these results are written back onto the same context object,
 * which it returns.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedFieldAnalysis;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.util.JSONUtils;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 初始化一些数据
 *
 */
public class SqlTranslatePrepareComputeFieldsService extends CommonSqlTranslatorProvider {

    private final static Logger log = LoggerFactory.getLogger(SqlTranslatePrepareComputeFieldsService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        // The context argument is not used; the provider's current context from `get()` supplies
        // both the data model and the target.
        GenerateSqlContext sqlContext = this.get();
        return preComputeFields(sqlContext.getDataModel(), sqlContext);
    }

    /**
     * 预处理计算字段
     */
    public GenerateSqlContext preComputeFields(DataModel dataModel, GenerateSqlContext sqlContext) {
        String dsType = dataModel.getDsType();

        String keywordPrefix = DataSourceTypeEnum.getKeywordPrefixByType(dsType);

        Map<String, PlaygroundComputedField> computedFieldMap = new HashMap<>();
        // `Collectors.toMap` throws `IllegalStateException` if two model tables share the same
        // path.
        Map<String, ModelTable> modelTablePathMap = dataModel.getTables().stream().collect(Collectors.toMap(ModelTable::getPath, s -> s));
        // 获取数据源为subQueryId的维度、指标字段和别名映射
        Map<String, Map<String, String>> queryFieldAliasMap = preGetQueryFieldAliasMap(get().getDataModel());
        // 获取模型字段
        Map<String, Map<String, ModelField>> modelFieldMap = dataModel.getModelFieldMap(computedFieldMap, keywordPrefix, queryFieldAliasMap);

        // 预处理计算字段
        preprocessComputedFields(sqlContext.getPlaygroundQuery(), computedFieldMap, keywordPrefix, queryFieldAliasMap);

        Set<String> usedFixedFieldsSet = new HashSet<>();
        List<Map<String, String>> usedFixedConditions = new ArrayList<>();
        handlerFixed(sqlContext.getPlaygroundQuery().getFixedFields(),
                sqlContext.getFixedConditions(), usedFixedFieldsSet, usedFixedConditions,
                sqlContext.getPlaygroundQuery().getReversedShowFieldsMapping());

        // The fixed fields come from a `HashSet`, so their order in the resulting list is not
        // guaranteed.
        sqlContext.setFixedFields(usedFixedFieldsSet.stream().collect(Collectors.toList()));
        sqlContext.setFixedConditions(usedFixedConditions);
        sqlContext.setModelFieldMap(modelFieldMap);
        sqlContext.setComputedFieldMap(computedFieldMap);
        sqlContext.setModelTablePathMap(modelTablePathMap);
        sqlContext.setKeywordPrefix(keywordPrefix);
        sqlContext.setQueryFieldAliasMap(queryFieldAliasMap);
        return sqlContext;
    }

    /**
     * Each condition row is re-keyed from show names to long field codes, and only keys whose long
     * code is a fixed field are kept; a row left empty is dropped. For example, row {a:1, b:2}
     * with reverse mapping a→t.A, b→t.B and fixed fields [t.A] yields {t.A:1} and records t.A as
     * used. If either input list is empty, both outputs stay empty.
     */
    private void handlerFixed(List<String> fixedFields, List<Map<String, String>> fixedConditions,
                              Set<String> usedFixedFieldsSet, List<Map<String, String>> usedFixedConditions,
                              Map<String, String> reversedShowFieldsMapping) {
        if (CollectionUtil.isEmpty(fixedConditions) || CollectionUtil.isEmpty(fixedFields)) {
            return;
        }
        // 外层每个数据
        fixedConditions.stream().forEach(item -> {
            Map<String, String> newDataMap = new HashMap<>();
            item.keySet().forEach(key -> {
                String longFieldCode = reversedShowFieldsMapping.get(key);
                // A key missing from the reverse mapping gives null here, so it is skipped unless
                // `fixedFields` itself contains null.
                if (!fixedFields.contains(longFieldCode)) {
                    return;
                }
                // longFieldCode => 固定字段编码
                // item.get(key) 为这个字段的值
                // item为同时筛的整条数据
                newDataMap.put(longFieldCode, item.get(key));
                usedFixedFieldsSet.add(longFieldCode);
            });
            if (!newDataMap.isEmpty()) {
                usedFixedConditions.add(newDataMap);
            }
        });
    }

    public void preprocessComputedFields(PlaygroundQuery playgroundQuery, Map<String, PlaygroundComputedField> computedFieldMap,
                                         String keywordPrefix, Map<String, Map<String, String>> queryFieldAliasMap) {
        // Fields are processed in list order, and a [name] reference is expanded only if that name
        // is already in `computedFieldMap`, so a referenced field must come earlier. For example,
        // with A = "[x]*2" then B = "[A]+1", B's expression becomes "([x]*2)+1" before analysis.
        for (PlaygroundComputedField s : playgroundQuery.getComputedFields()) {
            // 写死的sql字段
            String sql = s.getSql();
            if (StringUtils.isBlank(sql)) {
                // 展开准备计算的公式
                String expression = s.getExpression();
                // 提取公式中的[xx]的xx
                Set<String> originalFields = StringUtils.matcherPatternWord(expression, "\\[(.*?)\\]").stream().collect(Collectors.toSet());
                for (String field : originalFields) {
                    if (computedFieldMap.containsKey(field)) {
                        PlaygroundComputedField playgroundComputedField = computedFieldMap.get(field);
                        expression = expression.replace("[" + field + "]", "(" + playgroundComputedField.getExpression() + ")");
                    }
                }
                s.setExpression(expression);
                // 公式解析的结果
                PlaygroundComputedFieldAnalysis playgroundComputedFieldAnalysis = DataModel.analysisComputedField(s, keywordPrefix, queryFieldAliasMap);
                // queryFields -> fields
                s.setExpressionFields(playgroundComputedFieldAnalysis.getFields());
                // The analysed expression becomes the field's SQL, and the fields it refers to are
                // recorded for later steps.
                s.setSql(playgroundComputedFieldAnalysis.getExpression());

            } else if (!"null".equalsIgnoreCase(sql)){
                PlaygroundComputedField computedField = new PlaygroundComputedField();
                computedField.setExpression(sql);
                PlaygroundComputedFieldAnalysis playgroundComputedFieldAnalysis = DataModel.analysisComputedField(computedField, keywordPrefix, queryFieldAliasMap);
                // queryFields -> fields
                s.setExpressionFields(playgroundComputedFieldAnalysis.getFields());
                s.setSql(playgroundComputedFieldAnalysis.getExpression());
            }
            // Every computed field is registered, including those whose SQL is "null". A later
            // field with the same name overwrites an earlier one.
            computedFieldMap.put(s.getField(), s);
        }

        log.info("PrepareComputeFieldsService computedFieldMap:{}", JSONObject.toJSONString(computedFieldMap));
    }

    /**
     * 获取方案单，数据源为subQueryId的 数据构造Map<subQueryId，Map<shortFieldCode，longFieldCode>>
     * {sfdData1=>{XSDD_DJBH=>t_xsdd_xsdd.DJBH, XSDD_ckbh=>t_ck_kcck.ckbh},sfdData2=>{ XSDD_DJBH=>t_xsdd_xsdd.DJBH, XSDD_ckbh=>t_ck_kcck.ckbh}}
     *
     * @param dataModel
     * @return
     */
    private Map<String, Map<String, String>> preGetQueryFieldAliasMap(DataModel dataModel) {
        // Tables of type `TABLE_FIVE` are treated as subqueries, and their path is used as the
        // subquery id to load the saved query.
        List<String> queryTable = dataModel.getTables().stream().filter(d -> d.getType() == ModelEnum.TABLE_FIVE.getValue()).map(t -> t.getPath()).collect(Collectors.toList());
        log.info("getSubQueryField:::{}", JSONUtils.toJson(queryTable));
        if (CollectionUtils.isEmpty(queryTable)) {
            // When there are no subquery tables, an immutable empty map is returned.
            return Collections.emptyMap();
        }
        Map<String, Map<String, String>> result = new HashMap<>();
        queryTable.forEach(f -> {
            PlaygroundQuery dataQuery = generateDataService.getDataQuery(f);
            // A subquery id with no stored query is rejected through `Asserts.fail`, with the id
            // included in the message.
            Asserts.fail(null == dataQuery, "子查询不存在：" + f);
            Map<String, String> map = new HashMap<>();
            // Keys are stored with "__" collapsed to "_", so XSDD__DJBH becomes XSDD_DJBH. Two
            // keys that collapse to the same text overwrite each other in hash-map order.
            dataQuery.getShowFieldsMapping().keySet().forEach(item ->
                    // TODO 这里为什么将__替换为_
                    map.put(item.replace("__", "_"), dataQuery.getShowFieldsMapping().get(item))
            );
            result.put(f, map);
        });
        return result;
    }
}
