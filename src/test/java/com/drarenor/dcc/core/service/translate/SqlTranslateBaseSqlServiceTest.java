/*
 * Checks the FROM and JOIN text that generateBaseSql builds from a model's tables and links. It
 * covers a three-table chain with a filtered left link, paths renamed through the alias map, a
 * link followed from its target side, and a table that no link reaches. It also checks how a table
 * served by a saved query is embedded as a sub-query in the full select. ordersWithRegion extends
 * the orders model with a region table joined from customer.
 */
package com.drarenor.dcc.core.service.translate;

import static com.drarenor.dcc.core.TestModels.amountByCustomer;
import static com.drarenor.dcc.core.TestModels.dimension;
import static com.drarenor.dcc.core.TestModels.field;
import static com.drarenor.dcc.core.TestModels.filter;
import static com.drarenor.dcc.core.TestModels.group;
import static com.drarenor.dcc.core.TestModels.link;
import static com.drarenor.dcc.core.TestModels.measure;
import static com.drarenor.dcc.core.TestModels.ordersModel;
import static com.drarenor.dcc.core.TestModels.sort;
import static com.drarenor.dcc.core.TestModels.table;
import static com.drarenor.dcc.core.TestModels.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.exception.CustomException;
import com.drarenor.dcc.core.provider.ProviderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlTranslateBaseSqlServiceTest {

    @Test
    void baseSqlJoinsThreeTablesWithLinkFilter() {
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("region__title"));
        query.getMeasures().add(measure("orders__amount", "sum"));
        query.getShowFieldsMapping().put("region__title", "title");
        query.getShowFieldsMapping().put("orders__amount", "amount");
        // an earlier translation on this thread must not lend its dialect to the next direct call
        translate(ordersWithRegion("oracle"), query);

        // The region link's filter is appended to its ON clause with AND, and its left union type
        // gives a LEFT JOIN; the text holds only the table part, with no SELECT or WHERE.
        assertEquals("orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id "
                        + "  LEFT JOIN region  AS `region` ON `customer`.region_id = `region`.id  AND (`region`.title  <> 'closed') ",
                ProviderFactory.getQueryProvider("mysql").generateBaseSql(
                        SQLTranslateVo.builder().dataModel(ordersWithRegion("mysql")).playgroundQuery(query).build()));

        // paths that are not table names are named by the model's alias map
        DataModel byPath = ordersModel("mysql");
        byPath.setTableAliasMap(Map.of("orders_1", "orders", "customer_2", "customer"));
        // Each path becomes code_type, as orders_1 and customer_2, matching the alias map keys;
        // the expected text keeps the real table names and uses the paths as aliases.
        byPath.getTables().forEach(table -> table.setPath(table.getCode() + "_" + table.getType()));
        byPath.getLinks().get(0).setSourcePath("orders_1");
        byPath.getLinks().get(0).setTargetPath("customer_2");
        PlaygroundQuery names = new PlaygroundQuery();
        names.getDimensions().add(dimension("customer_2__name"));
        names.getMeasures().add(measure("orders_1__amount", "sum"));
        assertEquals("orders  AS `orders_1` INNER JOIN customer  AS `customer_2` ON `orders_1`.customer_id = `customer_2`.id ",
                ProviderFactory.getQueryProvider("mysql").generateBaseSql(
                        SQLTranslateVo.builder().dataModel(byPath).playgroundQuery(names).build()));

        // a ratio link read from its target side joins the mirrored way; a table without links has no path
        DataModel fromTarget = ordersModel("mysql");
        // With union type N:1 and the two table types swapped, customer becomes the starting
        // table. The condition is written from its side, giving customer.id = orders.customer_id
        // under a LEFT JOIN.
        fromTarget.getLinks().get(0).setUnionType("N:1");
        fromTarget.getTables().get(0).setType(2);
        fromTarget.getTables().get(1).setType(1);
        assertEquals("customer  AS `customer`  LEFT JOIN orders  AS `orders` ON `customer`.id = `orders`.customer_id ",
                ProviderFactory.getQueryProvider("mysql").generateBaseSql(
                        SQLTranslateVo.builder().dataModel(fromTarget).playgroundQuery(amountByCustomer()).build()));
        DataModel unlinked = ordersWithRegion("mysql");
        // Removing the customer-to-region link leaves region unreachable, so asking for
        // region__title together with customer__name fails with a CustomException.
        unlinked.getLinks().remove(1);
        PlaygroundQuery regions = new PlaygroundQuery();
        regions.getDimensions().addAll(List.of(dimension("region__title"), dimension("customer__name")));
        assertEquals("路径未找到", assertThrows(CustomException.class, () -> ProviderFactory.getQueryProvider("mysql")
                .generateBaseSql(SQLTranslateVo.builder().dataModel(unlinked).playgroundQuery(regions).build())).getMessage());
    }

    @Test
    void queryTableEmbedsItsSubQuery() {
        // A hand-built model whose paid_orders table has type 5, so its rows come from the saved
        // query that PaidOrdersDataService serves.
        DataModel model = new DataModel();
        model.setMultiTenant(0);
        model.setTables(new ArrayList<>(List.of(table("customer", 1, field("id", 2, 1), field("name", 0, 0)),
                table("paid_orders", 5, field("orders_customer_id", 2, 0), field("orders_amount", 3, 0)))));
        model.setLinks(new ArrayList<>(List.of(link("customer", "id", "paid_orders", "orders_customer_id"))));
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("customer__name"));
        query.getMeasures().add(measure("paid_orders__orders_amount", "sum"));
        query.getShowFieldsMapping().put("customer__name", "name");
        query.getShowFieldsMapping().put("paid_orders__orders_amount", "paid");
        query.setFilter(group("and", filter("paid_orders__orders_amount", "gt", "const", "8")));
        query.getSortFields().add(sort("paid_orders__orders_amount", "desc"));
        query.getPage().setEnable(false);

        // paid_orders is replaced by the saved query's own SQL in parentheses under the alias
        // paid_orders. Its fields are read by that query's show names, customer_id and
        // paid_amount, not the model codes orders_customer_id and orders_amount. The outer filter,
        // GROUP BY and sort then apply on top.
        assertEquals("SELECT `customer`.name AS `name`, sum(CAST(`paid_orders`.paid_amount AS DECIMAL(20,6))) AS `paid`"
                + " FROM customer  AS `customer` INNER JOIN ( SELECT `orders`.customer_id AS `customer_id`,"
                + " sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `paid_amount` FROM orders  AS `orders`"
                + " WHERE (`orders`.status  = 'paid') GROUP BY 1 )  AS `paid_orders` ON `customer`.id = `paid_orders`.customer_id "
                + " WHERE (`paid_orders`.paid_amount  > 8) GROUP BY 1 ORDER BY paid desc", translate(model, query).getSelectSql());
    }

    /**
     * Adds region_id to the model's second table, customer, plus a region table, and links them
     * with a left join filtered to titles other than closed.
     */
    private static DataModel ordersWithRegion(String dsType) {
        DataModel model = ordersModel(dsType);
        model.getTables().get(1).getFields().add(field("region_id", 2, 0));
        model.getTables().add(table("region", 2, field("id", 2, 1), field("title", 0, 0)));
        ModelLink link = link("customer", "region_id", "region", "id");
        link.setUnionType("left");
        link.setFilter(group("and", filter("region__title", "not_eq", "const", "closed")));
        model.getLinks().add(link);
        return model;
    }
}
