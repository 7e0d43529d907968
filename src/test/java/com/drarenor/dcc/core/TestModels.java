/*
 * Builds the core model and query objects the translation tests share. Each test can start from a
 * known orders-and-customer model and a known query, change a part, and run it through translate.
 * Models name tables, fields and links by code, while queries refer to fields as table__field keys
 * and map them to output aliases in showFieldsMapping. The translate methods pass both through the
 * GenerateSqlExecute singleton and return the select and count SQL together as one SQLFragment.
 */
package com.drarenor.dcc.core;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.query.TranslateConfig;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.enums.FilterFunctionEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders of models and queries shared by the tests.
 */
public final class TestModels {

    private TestModels() {
    }

    /**
     * orders (main table: id, customer_id, amount, status, created) linked to customer (id, name).
     */
    public static DataModel ordersModel(String dsType) {
        DataModel model = new DataModel();
        model.setId(1L);
        model.setDsType(dsType);
        model.setMultiTenant(0);
        // The tables and links are kept in ArrayList rather than List.of, so those lists can still
        // be changed after building.
        model.setTables(new ArrayList<>(List.of(
                table("orders", 1, field("id", 2, 1), field("customer_id", 2, 0), field("amount", 3, 0),
                        field("status", 0, 0), field("created", 1, 0)),
                table("customer", 2, field("id", 2, 1), field("name", 0, 0)))));
        // The link names tables and fields by code: orders.customer_id points at customer.id.
        model.setLinks(new ArrayList<>(List.of(link("orders", "customer_id", "customer", "id"))));
        return model;
    }

    /**
     * The code doubles as path and display name, so one string identifies the table everywhere.
     */
    public static ModelTable table(String code, int type, ModelField... fields) {
        ModelTable table = new ModelTable();
        table.setCode(code);
        table.setPath(code);
        table.setName(code);
        table.setType(type);
        table.setFields(new ArrayList<>(List.of(fields)));
        return table;
    }

    /**
     * In the models built here, id columns get primaryKey 1 and all others 0.
     */
    public static ModelField field(String code, int dataType, int primaryKey) {
        ModelField field = new ModelField();
        field.setCode(code);
        field.setName(code);
        field.setDataType(dataType);
        field.setPrimaryKey(primaryKey);
        return field;
    }

    public static ModelLink link(String source, String sourceField, String target, String targetField) {
        ModelLink link = new ModelLink();
        link.setSourceTable(source);
        link.setSourceField(sourceField);
        link.setTargetTable(target);
        link.setTargetField(targetField);
        return link;
    }

    public static PlaygroundDimensionField dimension(String field) {
        PlaygroundDimensionField dimension = new PlaygroundDimensionField();
        dimension.setField(field);
        return dimension;
    }

    /**
     * The function string, such as sum, max or count, is the aggregate the translated SQL wraps
     * around the field.
     */
    public static PlaygroundMeasureField measure(String field, String function) {
        PlaygroundMeasureField measure = new PlaygroundMeasureField();
        measure.setField(field);
        measure.setAggregator(aggregator(function));
        return measure;
    }

    public static Aggregator aggregator(String function) {
        Aggregator aggregator = new Aggregator();
        aggregator.setFunction(function);
        return aggregator;
    }

    /**
     * left is a table__field key. rightType says how right is read; the tests here use const, a
     * literal.
     */
    public static PlaygroundFilter filter(String left, String operator, String rightType, String right) {
        PlaygroundFilter filter = new PlaygroundFilter();
        filter.setLeftValue(left);
        filter.setOperator(operator);
        filter.setRightType(rightType);
        filter.setRightValue(right);
        return filter;
    }

    /**
     * An eq filter on orders.created through the dateFormat function with the given granularity.
     */
    public static PlaygroundFilter dateFormat(String value, String granularity) {
        PlaygroundFilter filter = filter("orders__created", "eq", "const", value);
        filter.setFieldFunctionFlag(true);
        filter.setFieldFunctionType(FilterFunctionEnum.DATEFORMAT.getType());
        filter.setFunctionParams(granularity);
        return filter;
    }

    /**
     * Appends to the list that getChildren returns, so PlaygroundFilter must start with a non-null
     * children list. Nested groups are built by passing a group as a child.
     */
    public static PlaygroundFilter group(String logical, PlaygroundFilter... children) {
        PlaygroundFilter group = new PlaygroundFilter();
        group.setLogical(logical);
        group.getChildren().addAll(List.of(children));
        return group;
    }

    public static PlaygroundSortField sort(String field, String order) {
        PlaygroundSortField sort = new PlaygroundSortField();
        sort.setField(field);
        sort.setOrder(order);
        return sort;
    }

    /**
     * Customer names with their summed order amounts for paid orders, largest first, ten a page.
     */
    public static PlaygroundQuery amountByCustomer() {
        // The aliases customer_name and total_amount set below are the column names the SQL
        // assertions expect. The status filter sits in an and group, so callers such as
        // monthlyAmounts can add conditions to it.
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("customer__name"));
        query.getMeasures().add(measure("orders__amount", "sum"));
        query.getShowFieldsMapping().put("customer__name", "customer_name");
        query.getShowFieldsMapping().put("orders__amount", "total_amount");
        query.setFilter(group("and", filter("orders__status", "eq", "const", "paid")));
        query.getSortFields().add(sort("orders__amount", "desc"));
        return query;
    }

    public static SQLFragment translate(DataModel model, PlaygroundQuery query) {
        // A null config leaves the translation to its defaults.
        return translate(model, query, null);
    }

    public static SQLFragment translate(DataModel model, PlaygroundQuery query, TranslateConfig config) {
        // Every translation goes through the single GenerateSqlExecute instance.
        return GenerateSqlExecute.getInstance().generateSql(
                SQLTranslateVo.builder().dataModel(model).playgroundQuery(query).translateConfig(config).build());
    }
}
