/*
 * Prepares the field list and filter metadata before SQL generation. handleFilter collects filter
 * fields from the query filter and the context's extra filter, and derives the distinct field keys
 * the query touches, expanding computed fields. For multi-tenant models it then wraps the query
 * filter with a tenant-id equality condition. The field list must exist before the tenant step,
 * because without a strong relationship the tenant table is chosen from the tables those fields
 * use. Both results are stored on the context.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.model.ModelTableTree;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlTranslateHandleFieldFilterService extends CommonSqlTranslatorProvider {

    private static final Logger log = LoggerFactory.getLogger(SqlTranslateHandleFieldFilterService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        // Returns the same context, with the query fields and filter field map set.
        return handleFilter(context);
    }

    public GenerateSqlContext handleFilter(GenerateSqlContext context) {
        PlaygroundQuery playgroundQuery = context.getPlaygroundQuery();
        PlaygroundFilter otherFilter = context.getOtherFilter();
        Map<String, PlaygroundBaseField> filterFieldMap = getFilterFields(playgroundQuery.getFilter(), null);
        // Entries from the extra filter replace same-keyed entries from the query filter.
        filterFieldMap.putAll(getFilterFields(otherFilter, null));
        List<String> queryFields = getQueryFields(playgroundQuery, context.getFixedFields(), filterFieldMap, context.getComputedFieldMap());
        // This runs after queryFields is built. It may replace the query's filter and add the
        // tenant field to filterFieldMap, but it does not add that field to queryFields.
        preprocessMultiTenant(playgroundQuery, context.getDataModel(), queryFields, filterFieldMap);
        context.setQueryFields(queryFields);
        context.setFilterFieldMap(filterFieldMap);
        return context;
    }

    /**
     * 租户id处理
     *
     * @param playgroundQuery
     * @param dataModel
     * @param queryFields
     * @param filterFieldMap
     */
    private void preprocessMultiTenant(PlaygroundQuery playgroundQuery, DataModel dataModel, List<String> queryFields, Map<String, PlaygroundBaseField> filterFieldMap) {
        //多租户表
        if (1 == dataModel.getMultiTenant() && StringUtils.isNotEmpty(playgroundQuery.getTenantSid())) {
            // Nothing happens unless the model's multi-tenant flag is 1 and the query carries a
            // non-empty tenant id.
            String tenantSidTable = null;
            //如果是强关联就只能读主表的进行租户过滤
            if (1 == dataModel.getStrongRelationship()) {
                // With a strong relationship, the tenant filter goes on the first TABLE_ONE table,
                // and a model without one fails.
                List<ModelTable> mainTables = dataModel.getTables().stream().filter(s -> ModelEnum.TABLE_ONE.getValue() == s.getType()).collect(Collectors.toList());
                if (CollectionUtil.isEmpty(mainTables)) {
                    Asserts.fail("此模型开启了强关联模型，但是未设置主实体！");
                }
                tenantSidTable = mainTables.get(0).getPath();
            } else {
                // Otherwise, the table paths used by the query fields and the model's table tree
                // are passed to handlerTenantSidTable to pick the table, and a missing tree or a
                // missing result fails.
                List<String> nodes = queryFields.stream().map(s -> s.split("__")[0]).distinct().collect(Collectors.toList());
                //默认读取的是清洗后的模型主实体属性字段
                ModelTableTree modelTableTree = DataModel.getAllTableTree(dataModel);
                if (null == modelTableTree) {
                    Asserts.fail("模型未设置主实体！");
                }
                tenantSidTable = handlerTenantSidTable(nodes, modelTableTree);
                if (StringUtils.isEmpty(tenantSidTable)) {
                    Asserts.fail("未找到租户ID对应的表！");
                }
            }
            // The tenant field key follows the table__field form, for example "t1__tenantsid".
            String tenantSidField = tenantSidTable.concat("__") + "tenantsid";
            // The new root filter holds the tenant condition as its first child and the original
            // filter, if any, as its second, so the user's conditions are nested under the tenant
            // check.
            PlaygroundFilter filter = new PlaygroundFilter();
            PlaygroundFilter tenantSidFilter = new PlaygroundFilter();
            tenantSidFilter.setLeftValue(tenantSidField);
            //即使用户设置了其他租户字段，这里也获取当前登录的租户ID进行过滤，以保障安全性
            tenantSidFilter.setOperator("eq");
            tenantSidFilter.setRightValue(playgroundQuery.getTenantSid());
            //一定要设置成标量类型，不然如果前端没有设置这个类型，如果右值是字段属性类型sql构造器不会将右值原模原样输出过滤条件，而是会按照字段赋值语法调用sql函数生成嵌套sql过滤
            tenantSidFilter.setRightType("const");
            // The tenant field is registered so that building the WHERE clause can resolve its key
            // like the other filter fields.
            filterFieldMap.putAll(getFilterFields(tenantSidFilter, null));
            filter.getChildren().add(tenantSidFilter);
            if (null != playgroundQuery.getFilter()) {
                filter.getChildren().add(playgroundQuery.getFilter());
            }
            playgroundQuery.setFilter(filter);

        }
    }

    /**
     * Field keys are gathered from fixed fields, from dimensions except those with sql "NULL" or a
     * default value, from measures except those with sql "NULL", from sort fields and from filter
     * keys. A computed field is replaced by its expression fields, and one whose sql is "NULL"
     * maps to null, which flatMap treats as an empty stream. distinct keeps the first occurrence
     * of each key in that order.
     */
    private List<String> getQueryFields(PlaygroundQuery playgroundQuery, List<String> fixedFields, Map<String, PlaygroundBaseField> filterFieldMap, Map<String, PlaygroundComputedField> computedFieldMap) {
        //1.获取查询的字段
        List<String> queryFields = Stream.of(
                fixedFields.stream(),
                playgroundQuery.getDimensions().stream()
                        //前端选择复合维度可能不设置维度 仅需要过滤或者排序
                        .filter(dimension -> !"NULL".equals(dimension.getSql()) && dimension.getDefaultValue() == null).map(PlaygroundBaseField::getField),
                playgroundQuery.getMeasures().stream()
                        .filter(measure -> !"NULL".equals(measure.getSql())).map(PlaygroundBaseField::getField),
                playgroundQuery.getSortFields().stream().map(PlaygroundSortField::getField),
                filterFieldMap.keySet().stream()
        ).flatMap(Function.identity()).flatMap(s -> {
            //计算字段
            if (computedFieldMap.containsKey(s)) {
                PlaygroundComputedField computedField = computedFieldMap.get(s);
                //NULL 表示是复合维度
                return !"NULL".equals(computedField.getSql()) ? computedField.getExpressionFields().stream() : null;
            }
            return Stream.of(s);
        }).filter(Objects::nonNull)
                .distinct().collect(Collectors.toList());
        if (queryFields.size() == 0) {
            if (this.get().isEnableEmptyQuery()) {
                // An empty field list with empty queries enabled sets the strong-relationship flag
                // on the current model, so the base-SQL step joins every model table instead of
                // none. Otherwise the query fails.
                this.get().getDataModel().setStrongRelationship(1);
            } else {
                Asserts.fail("无查询条件");
            }

        }
        log.info(" generateSql queryFields1:{}", JSONObject.toJSONString(queryFields));
        return queryFields;
    }
}
