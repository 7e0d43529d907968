/*
 * Checks how computed fields, HAVING filters, sorts, date-format filters, detail queries and
 * whole-record paging are rendered, mostly for mysql. Each case compares translated select and
 * count SQL with expected text. paidByName gives the sum of amount per customer name for paid
 * orders, with sorts cleared and paging off. PAID_BY_NAME is its mysql rendering, to which single
 * clauses are appended, and havingChild builds one HAVING condition.
 */
package com.drarenor.dcc.core.service.translate;

import static com.drarenor.dcc.core.TestModels.aggregator;
import static com.drarenor.dcc.core.TestModels.amountByCustomer;
import static com.drarenor.dcc.core.TestModels.dateFormat;
import static com.drarenor.dcc.core.TestModels.dimension;
import static com.drarenor.dcc.core.TestModels.field;
import static com.drarenor.dcc.core.TestModels.filter;
import static com.drarenor.dcc.core.TestModels.group;
import static com.drarenor.dcc.core.TestModels.measure;
import static com.drarenor.dcc.core.TestModels.ordersModel;
import static com.drarenor.dcc.core.TestModels.sort;
import static com.drarenor.dcc.core.TestModels.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.dcc.core.GenerateSqlExecute;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TranslateFieldsTest {

    private static final String FROM = " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id ";
    /**
     * Amount measures are cast to DECIMAL(20,6) before summing, whereas the HAVING conditions
     * below use the raw column.
     */
    private static final String PAID_BY_NAME = "SELECT `customer`.name AS `customer_name`, sum(CAST(`orders`.amount AS DECIMAL(20,6)))"
            + " AS `total_amount`" + FROM + " WHERE (`orders`.status  = 'paid') GROUP BY 1";

    @Test
    void computedFieldsOfQueryAndModel() {
        DataModel model = ordersModel("mysql");
        ModelField doubled = field("doubled", 3, 0);
        // A model field with setExtFiled(1) and an expression is computed: bracketed codes like
        // [orders__amount] become quoted columns, so max reads `orders`.amount*2.
        doubled.setExtFiled(1);
        doubled.setExpression("[orders__amount]*2");
        model.getTables().get(0).getFields().add(doubled);

        // A query-level computed field that a measure references by its code net; here the measure
        // sets its name and data type itself.
        PlaygroundComputedField net = new PlaygroundComputedField();
        net.setField("net");
        net.setExpression("[orders__amount]*0.9");
        PlaygroundMeasureField netSum = measure("net", "sum");
        netSum.setName("net");
        netSum.setDataType(3);
        PlaygroundQuery query = paidByName();
        query.getMeasures().clear();
        query.getComputedFields().add(net);
        query.getMeasures().addAll(List.of(netSum, measure("orders__doubled", "max")));
        query.getShowFieldsMapping().put("net", "net");
        query.getShowFieldsMapping().put("orders__doubled", "doubled");

        assertEquals("SELECT `customer`.name AS `customer_name`, sum(CAST(`orders`.amount*0.9 AS DECIMAL(20,6))) AS `net`,"
                + " max(CAST(`orders`.amount*2 AS DECIMAL(20,6))) AS `doubled`" + FROM
                + " WHERE (`orders`.status  = 'paid') GROUP BY 1", translate(model, query).getSelectSql());

        // a computed dimension or measure without name or data type takes those of its computed field
        PlaygroundComputedField upper = new PlaygroundComputedField();
        upper.setField("upper_name");
        // upper_name, with data type 0, is emitted without a cast, while net, with data type 3, is
        // cast to DECIMAL(20,6).
        upper.setDataType(0);
        upper.setExpression("upper([customer__name])");
        net = new PlaygroundComputedField();
        net.setField("net");
        net.setDataType(3);
        net.setExpression("[orders__amount]*0.9");
        query = paidByName();
        query.getComputedFields().addAll(List.of(upper, net));
        query.getDimensions().set(0, dimension("upper_name"));
        query.getMeasures().set(0, measure("net", "sum"));
        query.getShowFieldsMapping().putAll(Map.of("upper_name", "upper_name", "net", "net"));
        assertEquals("SELECT upper(`customer`.name) AS `upper_name`, sum(CAST(`orders`.amount*0.9 AS DECIMAL(20,6))) AS `net`" + FROM
                + " WHERE (`orders`.status  = 'paid') GROUP BY 1", translate(ordersModel("mysql"), query).getSelectSql());
    }

    @Test
    void havingAndSorts() {
        PlaygroundHavingFilter having = new PlaygroundHavingFilter();
        having.setLogical("and");
        // Data type 0 compares with a constant, here quoted as '8'. Data type 1 with a data
        // aggregator compares with another aggregated field, the sum of customer_id.
        having.getChildren().add(havingChild("orders__amount", "sum", "gt", 0, "8", null));
        having.getChildren().add(havingChild("orders__amount", "max", "gt", 1, "orders__customer_id", "sum"));
        PlaygroundQuery query = paidByName();
        query.setHavingFilters(List.of(having));
        assertEquals(PAID_BY_NAME + " HAVING (sum(`orders`.amount) > '8' AND max(`orders`.amount) > sum(`orders`.customer_id))",
                translate(ordersModel("mysql"), query).getSelectSql());

        PlaygroundSortField custom = sort("customer__name", "custom");
        custom.setOrderCustom(List.of("Ann", "Bob"));
        query = paidByName();
        query.getSortFields().addAll(List.of(custom, sort("orders__amount", "asc")));
        // A custom sort becomes FIELD over the column, its listed values and the column again; the
        // amount sort uses the measure alias total_amount.
        assertEquals(PAID_BY_NAME + " ORDER BY FIELD(`customer`.name,'Ann','Bob',`customer`.name) , total_amount asc",
                translate(ordersModel("mysql"), query).getSelectSql());

        query = paidByName();
        // A filter on the measure itself goes to HAVING on the alias total_amount, with the
        // numbers quoted; the five other dialects render the same IN list.
        query.getMeasures().get(0).setFilter(group("and", filter("orders__amount", "in", "const", "7,30")));
        assertEquals(PAID_BY_NAME + " HAVING (`total_amount`  IN ('7','30'))", translate(ordersModel("mysql"), query).getSelectSql());
        for (String dsType : List.of("PostgreSQL", "oracle", "StarRocks", "hive", "impala")) {
            assertTrue(translate(ordersModel(dsType), query).getSelectSql().contains("  IN ('7','30'))"), dsType);
        }

        query = paidByName();
        query.getSortFields().addAll(List.of(sort("orders__status", "asc"), sort("orders__amount", "desc")));
        // Oracle quotes with double quotes and groups by the column expression instead of position
        // 1. It sorts a dimension that is not selected by its column, and a measure by its quoted
        // alias.
        assertTrue(translate(ordersModel("oracle"), query).getSelectSql()
                .endsWith(" GROUP BY \"customer\".name ORDER BY \"orders\".status asc, \"total_amount\" desc"));
    }

    @Test
    void dateFormatFilterFormatsOnlyItsOwnCondition() {
        PlaygroundQuery query = paidByName();
        query.setDialect("mysql");
        // Each date-format filter wraps only its own column, y in %Y and y_M in %Y-%m; the plain
        // created condition after them stays unwrapped.
        query.setFilter(group("and", dateFormat("2024", "y"), dateFormat("2024-02", "y_M"),
                filter("orders__created", "gt", "const", "2024-01-01 00:00:00")));
        assertEquals("SELECT `customer`.name AS `customer_name`, sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `total_amount`" + FROM
                + " WHERE (DATE_FORMAT(`orders`.created,'%Y')  = '2024' AND DATE_FORMAT(`orders`.created,'%Y-%m')  = '2024-02'"
                + " AND `orders`.created  > '2024-01-01 00:00:00') GROUP BY 1", translate(ordersModel("mysql"), query).getSelectSql());
        // the NULL granularity keeps the raw field, as in the dimensions
        for (String dialect : List.of("mysql", "oracle", "PostgreSQL", "sqlServer")) {
            assertEquals("o.created", SqlTranslateHandleFilterConditionService.generateDateFormatFunction(dialect, "o.created", "NULL"));
        }
    }

    @Test
    void detailFieldListAndWholeRecordPaging() {
        PlaygroundQuery detail = new PlaygroundQuery();
        // Data type 2 makes a detail query: dimensions are listed without GROUP BY, amount is
        // still cast, and the default paging gives LIMIT 0,10.
        detail.setDataType(2);
        detail.getDimensions().addAll(List.of(dimension("customer__name"), dimension("orders__amount")));
        detail.getShowFieldsMapping().put("customer__name", "name");
        detail.getShowFieldsMapping().put("orders__amount", "amount");
        detail.getSortFields().add(sort("orders__amount", "desc"));
        String select = "SELECT `customer`.name AS `name`, CAST(`orders`.amount AS DECIMAL(20,6)) AS `amount`" + FROM;
        SQLFragment sql = translate(ordersModel("mysql"), detail);
        assertEquals(select + " ORDER BY amount desc LIMIT 0,10", sql.getSelectSql());
        // The count query wraps the select without its ORDER BY and LIMIT.
        assertEquals("SELECT COUNT(*) AS count from (" + select + ") COUNT_TEMP", sql.getTotalSql());

        // Given only field codes, generateSql selects them aliased by their codes, with no filter,
        // grouping or limit.
        assertEquals("SELECT `customer`.name AS `customer__name`, CAST(`orders`.amount AS DECIMAL(20,6)) AS `orders__amount`" + FROM,
                GenerateSqlExecute.getInstance().generateSql(SQLTranslateVo.builder().dataModel(ordersModel("mysql"))
                        .fields(List.of("customer__name", "orders__amount")).build()).getSelectSql());

        DataModel byCustomer = ordersModel("mysql");
        byCustomer.getTables().get(0).setType(2);
        byCustomer.getTables().get(1).setType(1);
        detail.getSortFields().set(0, sort("customer__name", "desc"));
        // Page type 1 pages whole records: with customer now of type 1, an inner DISTINCT query
        // picks customer ids in sort order. Its LIMIT 1,1 is offset (2 - 1) × 1 for page 2 of size
        // 1, and the outer query joins back on those ids.
        detail.getPage().setPageType(1);
        detail.getPage().setPageSize(1);
        detail.getPage().setPageNo(2);
        sql = translate(byCustomer, detail);
        String join = "customer  AS `customer` INNER JOIN orders  AS `orders` ON `customer`.id = `orders`.customer_id ";
        assertEquals("SELECT `customer`.name AS `name`, CAST(`orders`.amount AS DECIMAL(20,6)) AS `amount` FROM"
                + " (SELECT DISTINCT `customer`.id AS id, `customer`.name AS order0 FROM " + join
                + " ORDER BY `customer`.name desc LIMIT 1,1) tmp JOIN customer  AS `customer`  on tmp.`id` = `customer`.id"
                + " INNER JOIN orders  AS `orders` ON `customer`.id = `orders`.customer_id  ORDER BY name desc", sql.getSelectSql());
        // The count counts distinct customer ids by grouping them, not joined rows.
        assertEquals("SELECT COUNT(*) AS count from (SELECT `customer`.id AS id FROM " + join + " GROUP BY 1) COUNT_TEMP",
                sql.getTotalSql());
    }

    private static PlaygroundQuery paidByName() {
        PlaygroundQuery query = amountByCustomer();
        query.getSortFields().clear();
        query.getPage().setEnable(false);
        return query;
    }

    private static PlaygroundHavingFilterChildren havingChild(String field, String function, String operator, int dataType,
                                                              String data, String dataFunction) {
        PlaygroundHavingFilterChildren child = new PlaygroundHavingFilterChildren();
        child.setField(field);
        child.setAggregator(aggregator(function));
        child.setOperator(operator);
        child.setDataType(dataType);
        child.setData(data);
        // A null dataFunction leaves the data aggregator unset, so the data is compared as given.
        child.setDataAggregator(dataFunction == null ? null : aggregator(dataFunction));
        return child;
    }
}
