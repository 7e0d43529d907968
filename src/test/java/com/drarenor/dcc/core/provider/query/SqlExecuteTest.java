/*
 * Runs the amount-by-customer query on the orders tables through the mysql query provider against
 * a live data source. It runs once with a pre-translated SQL fragment and once with the fragment
 * cleared, and expects the same two rows both times. Rows are compared as value lists, so column
 * names are ignored but column order counts.
 */
package com.drarenor.dcc.core.provider.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.dcc.core.TestDatabases;
import com.drarenor.dcc.core.TestModels;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragmentResult;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.provider.ProviderFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlExecuteTest {

    @Test
    void runsTranslatedQueryOnMariaDb() {
        DataSource ds = TestDatabases.mysql();
        TestDatabases.createOrders(ds);
        DataModel model = TestModels.ordersModel("mysql");
        SQLFragment fragment = TestModels.translate(model, TestModels.amountByCustomer());
        SqlTranslatorProvider provider = ProviderFactory.getQueryProvider("mysql");

        SQLTranslateVo vo = SQLTranslateVo.builder().dataModel(model).playgroundQuery(TestModels.amountByCustomer())
                .ds(ds).sqlFragment(fragment).build();
        // With a fragment present, the provider runs that fragment's select SQL and reports it
        // back as the result's SQL.
        SQLFragmentResult given = (SQLFragmentResult) provider.sqlExecute(vo);
        assertEquals(fragment.getSelectSql(), given.getSql());
        // Sums come back as BigDecimal with six decimals, matching the DECIMAL(20,6) cast the
        // translator puts on amount.
        assertEquals(List.of(List.of("Ann", new BigDecimal("30.000000")), List.of("Bob", new BigDecimal("7.000000"))),
                values(given.getData()));
        assertEquals(2L, given.getTotal());

        // Clearing the fragment on the same vo makes the provider build the SQL itself from the
        // model and query the vo already holds.
        vo.setSqlFragment(null);
        SQLFragmentResult translated = (SQLFragmentResult) provider.sqlExecute(vo);
        assertEquals(values(given.getData()), values(translated.getData()));
        assertEquals(2L, translated.getTotal());
    }

    /**
     * Drops column names and keeps each row's values in its map's iteration order.
     */
    private static List<List<Object>> values(List<Map<String, Object>> rows) {
        List<List<Object>> values = new ArrayList<>();
        rows.forEach(row -> values.add(new ArrayList<>(row.values())));
        return values;
    }
}
