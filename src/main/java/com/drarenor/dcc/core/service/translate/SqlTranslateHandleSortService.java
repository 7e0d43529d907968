/*
 * Turns the query's sort fields into `SQLObj` order entries and stores them on the
 * `GenerateSqlContext`. `execute` delegates to `handle`, which creates a fresh list, fills it
 * through `handleOrder` and sets it as the context's orders, replacing any earlier list.
 * `handleOrder` first collects the selected field names from dimensions and measures. It then
 * converts each sort field with `getOrderFields`, dropping null results, and finally passes the
 * list and the page-enabled flag to `doHandleSort` so fallback sort entries can be appended.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.collection.CollectionUtil;

import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.provider.QueryProvider;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理查询的排序字段
 */
public class SqlTranslateHandleSortService extends CommonSqlTranslatorProvider {

    private final static Logger log = LoggerFactory.getLogger(SqlTranslateHandleSortService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        return this.handle(context);
    }

    private GenerateSqlContext handle(GenerateSqlContext context) {
        // A new list is built on each call, so the orders from a previous run on the same context
        // are not merged in.
        List<SQLObj> orders = new ArrayList<>();
        handleOrder(context.getPlaygroundQuery(), orders);
        context.setOrders(orders);
        return context;
    }

    /**
     * 处理查询排序
     *
     * @param playgroundQuery
     * @param orders
     */
    public void handleOrder(PlaygroundQuery playgroundQuery, List<SQLObj> orders) {
        if (CollectionUtil.isNotEmpty(playgroundQuery.getSortFields())) {

            // Dimensions come first, then measures, with nulls and duplicates dropped. The list
            // only decides whether a sort field is also a selected field, which is when its
            // show-name mapping may be used.
            List<String> realQueryFields = Stream.of(playgroundQuery.getDimensions().stream().map(PlaygroundBaseField::getField), playgroundQuery.getMeasures().stream().map(PlaygroundBaseField::getField)).flatMap(Function.identity()).filter(Objects::nonNull).distinct().collect(Collectors.toList());

            for (PlaygroundSortField sortField : playgroundQuery.getSortFields()) {
                SQLObj orderObj = getOrderFields(sortField, playgroundQuery.getShowFieldsMapping(), realQueryFields);
                if (Objects.nonNull(orderObj)) {
                    orders.add(orderObj);
                }
            }
        }
        // 添加在查询中用于排序的兜底查询字段
        doHandleSort(orders, playgroundQuery.getPage().isEnable());

    }


    /**
     * 获取字段排序字段信息
     *
     * @param sortField
     * @param showFieldsMapping
     * @param queryFields       查询字段，主要用于判断排序字段是否查询
     * @return
     */
    private SQLObj getOrderFields(PlaygroundSortField sortField, Map<String, String> showFieldsMapping, List<String> queryFields) {
        String order = sortField.getOrder();
        String field = sortField.getField();
        List<String> orderFields = sortField.getOrderCustom();

        String fieldAlias = doGetOriginField(field);
        // An entry is produced only when a direction is given and `QueryProvider.joinSort` accepts
        // it; otherwise null is returned, which `handleOrder` skips.
        if (StringUtils.isNotEmpty(order) && QueryProvider.joinSort(order)) {

            // 如果是查询字段则满足原有逻辑，否则 属于其他排序字段的简化写法，直接采用原始字段
            String orderField = (showFieldsMapping.containsKey(field) && queryFields.contains(field)) ? showFieldsMapping.get(field) : fieldAlias;
            String direction = order;
            // Custom order values replace the plain ordering, and each value is escaped with the
            // dialect's escape function taken from the current context's translator provider. For
            // example, values x and y on alias f give FIELD(f,'x','y',f) with an empty direction,
            // because the value order already decides the sequence.
            if (!CollectionUtils.isEmpty(orderFields)) {
                // 自定义排序值作为字符串字面量，按本方言转义
                String quotedValues = orderFields.stream().map(o -> "'" + get().getTranslatorProvider().getEscapeCharsFunction().escapeChars(String.valueOf(o)) + "'").collect(Collectors.joining(","));
                // FIELD(字段,a,b,c)
                orderField = String.format("FIELD(%s,%s,%s)", fieldAlias, quotedValues, fieldAlias);
                direction = "";
            }

            // `orderField` always holds the resolved original field. `orderAlias` holds the
            // expression actually ordered by: the mapped show name, the alias, or the FIELD(...)
            // call.
            return SQLObj.builder().orderField(fieldAlias).orderAlias(orderField).orderDirection(direction).build();
        }
        return null;
    }

}
