/*
 * Checks how TranslateConfig and query options reshape the mysql select over the orders model. It
 * covers an extra filter, fixed conditions on fixed fields, row and column permissions, the
 * empty-query switch and tenant filtering. paidAmountByName gives the paid amount per customer
 * name with sorts cleared and paging off. tenantModel adds a tenantsid field to every table, and
 * tenantQuery sets tenant T1 on a customer-name query.
 */
package com.drarenor.dcc.core.service.translate;

import static com.drarenor.dcc.core.TestModels.amountByCustomer;
import static com.drarenor.dcc.core.TestModels.dimension;
import static com.drarenor.dcc.core.TestModels.field;
import static com.drarenor.dcc.core.TestModels.filter;
import static com.drarenor.dcc.core.TestModels.group;
import static com.drarenor.dcc.core.TestModels.ordersModel;
import static com.drarenor.dcc.core.TestModels.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PermissionsObj;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.TranslateConfig;
import com.drarenor.dcc.core.exception.CustomException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TranslateConfigTest {

    private static final String FROM = " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id ";

    @Test
    void otherFilterFixedConditionsAndPermissions() {
        PlaygroundQuery fixed = paidAmountByName();
        // Each fixed-condition map is keyed by the fixed field's show name customer_name. Each map
        // becomes one bracketed condition on the raw customer.name column, joined by or, with the
        // quote in O'Hara doubled.
        fixed.getFixedFields().add("customer__name");
        TranslateConfig config = TranslateConfig.builder()
                .otherFilter(group("and", filter("orders__amount", "gt", "const", "8")))
                .fixedConditions(List.of(Map.of("customer_name", "Ann"), Map.of("customer_name", "O'Hara"))).build();
        // WHERE order: the query's own filter first, then the fixed conditions, then otherFilter,
        // each joined by AND.
        assertEquals("SELECT `customer`.name AS `customer_name`, sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `total_amount`" + FROM
                        + " WHERE (`orders`.status  = 'paid') AND ((customer.name = 'Ann' ) or (customer.name = 'O''Hara' ) )"
                        + " AND (`orders`.amount  > 8) GROUP BY 1",
                translate(ordersModel("mysql"), fixed, config).getSelectSql());

        PermissionsObj permissions = new PermissionsObj();
        permissions.setSuperadmin(false);
        // orders__amount is listed as a column permission, and the expected select leaves the
        // total_amount measure out.
        permissions.setColPermission(List.of("orders__amount"));
        permissions.setRowPermission(group("and", filter("customer__name", "eq", "const", "Ann")));
        // The row permission is ANDed in front of the query filter, inside one outer pair of
        // brackets.
        assertEquals("SELECT `customer`.name AS `customer_name`" + FROM
                        + " WHERE ((`customer`.name  = 'Ann') AND (`orders`.status  = 'paid')) GROUP BY 1",
                translate(ordersModel("mysql"), paidAmountByName(), TranslateConfig.builder().permissionsObj(permissions).build())
                        .getSelectSql());

        PlaygroundQuery unfiltered = paidAmountByName();
        unfiltered.setFilter(null);
        // With no query filter only the row permission remains, still inside the outer brackets.
        assertEquals("SELECT `customer`.name AS `customer_name`" + FROM + " WHERE ((`customer`.name  = 'Ann')) GROUP BY 1",
                translate(ordersModel("mysql"), unfiltered, TranslateConfig.builder().permissionsObj(permissions).build())
                        .getSelectSql());
        PlaygroundQuery oneCondition = paidAmountByName();
        oneCondition.setFilter(filter("orders__status", "eq", "const", "paid"));
        // A bare condition rather than a group is appended without brackets of its own.
        assertEquals("SELECT `customer`.name AS `customer_name`" + FROM
                        + " WHERE ((`customer`.name  = 'Ann') AND `orders`.status  = 'paid') GROUP BY 1",
                translate(ordersModel("mysql"), oneCondition, TranslateConfig.builder().permissionsObj(permissions).build())
                        .getSelectSql());
    }

    @Test
    void emptyQueryJoinsAllTablesOnlyWhenEnabled() {
        PlaygroundQuery empty = new PlaygroundQuery();
        empty.getPage().setEnable(false);
        // With enableEmptyQuery, a query with no fields selects * over all joined tables with no
        // WHERE; without it, translation fails with a CustomException.
        assertEquals("SELECT *" + FROM,
                translate(ordersModel("mysql"), empty, TranslateConfig.builder().enableEmptyQuery(true).build()).getSelectSql());
        CustomException refused = assertThrows(CustomException.class,
                () -> translate(ordersModel("mysql"), new PlaygroundQuery(), new TranslateConfig()));
        assertEquals("无查询条件", refused.getMessage());
    }

    @Test
    void tenantFilterOnTheRightTable() {
        // With strongRelationship 0 the tenant condition goes on customer, the table the dimension
        // reads, and no join is made.
        assertEquals("SELECT `customer`.name AS `customer_name` FROM customer  AS `customer`"
                        + " WHERE (`customer`.tenantsid  = 'T1') GROUP BY 1",
                translate(tenantModel(0), tenantQuery(null)).getSelectSql());
        // Setting the dialect explicitly to mysql yields the same text.
        PlaygroundQuery withDialect = tenantQuery(null);
        withDialect.setDialect("mysql");
        assertEquals("SELECT `customer`.name AS `customer_name` FROM customer  AS `customer`"
                        + " WHERE (`customer`.tenantsid  = 'T1') GROUP BY 1",
                translate(tenantModel(0), withDialect).getSelectSql());
        // With strongRelationship 1 the tenant condition moves to orders and the customer join
        // appears; the tenant condition precedes the query filter.
        assertEquals("SELECT `customer`.name AS `customer_name`" + FROM
                        + " WHERE (`orders`.tenantsid  = 'T1' AND (`customer`.name  = 'Ann')) GROUP BY 1",
                translate(tenantModel(1), tenantQuery("Ann")).getSelectSql());
    }

    private static PlaygroundQuery paidAmountByName() {
        PlaygroundQuery query = amountByCustomer();
        query.getSortFields().clear();
        query.getPage().setEnable(false);
        return query;
    }

    private static DataModel tenantModel(int strongRelationship) {
        DataModel model = ordersModel("mysql");
        model.setMultiTenant(1);
        model.setStrongRelationship(strongRelationship);
        model.getTables().forEach(table -> table.getFields().add(field("tenantsid", 0, 0)));
        return model;
    }

    private static PlaygroundQuery tenantQuery(String name) {
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("customer__name"));
        query.getShowFieldsMapping().put("customer__name", "customer_name");
        query.setTenantSid("T1");
        if (name != null) {
            query.setFilter(group("and", filter("customer__name", "eq", "const", name)));
        }
        query.getPage().setEnable(false);
        return query;
    }
}
