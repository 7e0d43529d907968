/*
 * Checks how filter conditions and query parameters are rendered into the WHERE clause, comparing
 * translated select SQL with expected text. For the mysql cases it also runs filters on a live
 * data source to see which order ids they match. select wraps a filter in a one-dimension query on
 * orders__id with paging off and returns the select SQL. ids runs the same shape through the mysql
 * provider without a prebuilt fragment and returns the matched ids.
 */
package com.drarenor.dcc.core.service.translate;

import static com.drarenor.dcc.core.TestModels.dateFormat;
import static com.drarenor.dcc.core.TestModels.dimension;
import static com.drarenor.dcc.core.TestModels.filter;
import static com.drarenor.dcc.core.TestModels.group;
import static com.drarenor.dcc.core.TestModels.ordersModel;
import static com.drarenor.dcc.core.TestModels.sort;
import static com.drarenor.dcc.core.TestModels.translate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.dcc.core.TestDatabases;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundParamsField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.query.TranslateConfig;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragmentResult;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.exception.ValidationException;
import com.drarenor.dcc.core.provider.ProviderFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FilterParamsTest {

    /**
     * Prefix for selects whose filters touch a customer field, which brings in the customer join;
     * with orders fields alone the FROM has no join, as the last assertion of constAndFieldFilters
     * shows.
     */
    private static final String JOINED = "SELECT `orders`.id AS `id` FROM orders  AS `orders`"
            + " INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id  WHERE ";

    @Test
    void constAndFieldFilters() {
        // in splits '1,2,4' on commas and between splits '5#10' on '#'. null ignores its value,
        // start_like appends % and end_like prepends it. The quote in O' is doubled, giving
        // 'O''%'.
        assertEquals(JOINED + "((`orders`.status  = 'paid' AND `orders`.id  IN (1,2,4) AND `orders`.amount  BETWEEN 5 AND 10)"
                        + " OR (`orders`.status  IS NULL  AND `customer`.name  LIKE 'O''%' AND `customer`.name  LIKE '%n'))"
                        + " GROUP BY 1",
                select(group("or",
                        group("and", filter("orders__status", "eq", "const", "paid"), filter("orders__id", "in", "const", "1,2,4"),
                                filter("orders__amount", "between", "const", "5#10")),
                        group("and", filter("orders__status", "null", "const", null), filter("customer__name", "start_like", "const", "O'"),
                                filter("customer__name", "end_like", "const", "n"))), null));

        // The amount filter with value 'abc' leaves no condition at all, while dates and the
        // quoted A' keep their string form in between; a field-typed right side renders as another
        // column.
        assertEquals(JOINED + "(`orders`.status  IN ('paid','pending') AND `orders`.created  BETWEEN '2024-02-01' AND '2024-02-28'"
                        + " AND `customer`.name  BETWEEN 'A''' AND 'C' AND `orders`.id  > `orders`.customer_id) GROUP BY 1",
                select(group("and", filter("orders__status", "in", "const", "paid,pending"),
                        filter("orders__created", "between", "const", "2024-02-01#2024-02-28"),
                        filter("customer__name", "between", "const", "A'#C"), filter("orders__amount", "eq", "const", "abc"),
                        filter("orders__id", "gt", "field", "orders__customer_id")), null));

        // Values that already carry single quotes keep them as delimiters, so 'O'Brien','Ann'
        // becomes ('O''Brien','Ann'); a field-typed in splits its field codes on '#' into a column
        // list.
        assertEquals(JOINED + "(`customer`.name  IN ('O''Brien','Ann') AND `customer`.name  IN ('O''Brien')"
                        + " AND `orders`.id  IN (`orders`.customer_id,`customer`.id)) GROUP BY 1",
                select(group("and", filter("customer__name", "in", "const", "'O'Brien','Ann'"), filter("customer__name", "in", "const", "'O'Brien'"),
                        filter("orders__id", "in", "field", "orders__customer_id#customer__id")), null));

        DataModel decimal = ordersModel("mysql");
        // With data type 8 set on the orders table's third field, the between over 5#10 is kept
        // and the one over 5#ten is dropped; only orders fields are filtered, so no customer join
        // appears.
        decimal.getTables().get(0).getFields().get(2).setDataType(8);
        assertEquals("SELECT `orders`.id AS `id` FROM orders  AS `orders` WHERE (`orders`.amount  BETWEEN 5 AND 10) GROUP BY 1", select(decimal, group("and",
                filter("orders__amount", "between", "const", "5#10"), filter("orders__amount", "between", "const", "5#ten")), null));
    }

    @Test
    void mysqlValuesMatchAsGivenOnMariaDb() {
        DataSource ds = TestDatabases.mysql();
        TestDatabases.createOrders(ds);
        // Gives customer 2 a name holding a backslash; order 4 is expected to match it, so the
        // mysql literal must keep the backslash as a real character.
        TestDatabases.execute(ds, "UPDATE customer SET name = ? WHERE id = ?", "Back\\slash", 2);
        assertEquals(List.of(4), ids(ds, filter("customer__name", "eq", "const", "Back\\slash")));
        // A value mixing a backslash, a quote and a comment marker must match no order, so it has
        // to stay inside one string literal.
        assertEquals(List.of(), ids(ds, filter("customer__name", "eq", "const", "x\\') OR 1=1 -- ")));
        // An in over datetime values splits on commas only, so the space inside each timestamp
        // survives and orders 1 and 4 match.
        assertEquals(List.of(1, 4), ids(ds, filter("orders__created", "in", "const", "2024-01-15 10:00:00,2024-02-21 13:00:00")));

        // Order 1 was created 2024-01-15, so month 2024-02 matches orders 2, 3 and 4 only.
        assertEquals(List.of(2, 3, 4), ids(ds, dateFormat("2024-02", "y_M")));
        // Moving order 1 to August 2023 puts it alone in quarter 3 and leaves 2024-Q1 to orders 2,
        // 3 and 4.
        TestDatabases.execute(ds, "UPDATE orders SET created = ? WHERE id = ?", java.sql.Timestamp.valueOf("2023-08-01 10:00:00"), 1);
        assertEquals(List.of(1), ids(ds, dateFormat("3", "Q")));
        assertEquals(List.of(2, 3, 4), ids(ds, dateFormat("2024-Q1", "y_Q")));
    }

    @Test
    void backslashIsEscapedWhereTheDialectReadsIt() {
        // Expected literal for the value O'B\x per dialect: mysql and StarRocks double both the
        // quote and the backslash. hive and impala put a backslash before the quote and double the
        // backslash. PostgreSQL doubles only the quote.
        Map.of("mysql", "'O''B\\\\x'", "hive", "'O\\'B\\\\x'", "impala", "'O\\'B\\\\x'", "StarRocks", "'O''B\\\\x'", "PostgreSQL", "'O''B\\x'")
                .forEach((dsType, literal) -> {
                    PlaygroundQuery query = new PlaygroundQuery();
                    query.getDimensions().add(dimension("customer__name"));
                    query.getShowFieldsMapping().put("customer__name", "name");
                    query.setFilter(group("and", filter("customer__name", "eq", "const", "O'B\\x")));
                    // The custom sort puts the same value into the ORDER BY list, so the second
                    // assertion checks escaping there too.
                    PlaygroundSortField custom = sort("customer__name", "custom");
                    custom.setOrderCustom(List.of("O'B\\x"));
                    query.getSortFields().add(custom);
                    String sql = translate(ordersModel(dsType), query).getSelectSql();
                    assertTrue(sql.contains(".name  = " + literal + ")"), dsType + ": " + sql);
                    // hive sorts by the field itself, without FIELD(...)
                    assertTrue("hive".equals(dsType) || sql.contains(".name," + literal + ","), dsType + ": " + sql);
                });
    }

    @Test
    void paramsTakeTheirValues() {
        TranslateConfig config = new TranslateConfig();
        config.getParams().put("status", "paid");
        config.getParams().put("who", "${user}");
        config.getParams().put("min", "${min}");
        // max is neither required nor in the config, so its lt condition is dropped. who and min
        // hold placeholder-like text that is inserted as is: quoted for the name and bare for the
        // number.
        assertEquals(JOINED + "(`orders`.status  = 'paid' AND `customer`.name  = '${user}' AND `orders`.amount  > ${min}) GROUP BY 1",
                select(group("and", filter("orders__status", "eq", "param", "status"), filter("orders__amount", "lt", "param", "max"),
                                filter("customer__name", "eq", "param", "who"), filter("orders__amount", "gt", "param", "min")),
                        config, param("status", 1), param("max", 0), param("who", 0), param("min", 0)));

        // status is marked required but the config has no value for it, so translation fails with
        // a validation error naming the parameter.
        ValidationException missing = assertThrows(ValidationException.class,
                () -> select(group("and", filter("orders__status", "eq", "param", "status")), new TranslateConfig(), param("status", 1)));
        assertEquals("参数[status]为必传项!", missing.getMessage());
    }

    private static String select(PlaygroundFilter filter, TranslateConfig config, PlaygroundParamsField... params) {
        return select(ordersModel("mysql"), filter, config, params);
    }

    private static String select(DataModel model, PlaygroundFilter filter, TranslateConfig config, PlaygroundParamsField... params) {
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("orders__id"));
        query.getShowFieldsMapping().put("orders__id", "id");
        query.setFilter(filter);
        query.getParams().addAll(List.of(params));
        query.getPage().setEnable(false);
        return translate(model, query, config).getSelectSql();
    }

    /**
     * Sorting by id ascending keeps the returned list in a stable order for list equality.
     */
    private static List<Object> ids(DataSource ds, PlaygroundFilter filter) {
        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().add(dimension("orders__id"));
        query.getShowFieldsMapping().put("orders__id", "id");
        query.setFilter(group("and", filter));
        query.setDialect("mysql");
        query.getSortFields().add(sort("orders__id", "asc"));
        query.getPage().setEnable(false);
        SQLFragmentResult result = (SQLFragmentResult) ProviderFactory.getQueryProvider("mysql").sqlExecute(
                SQLTranslateVo.builder().dataModel(ordersModel("mysql")).playgroundQuery(query).ds(ds).build());
        return result.getData().stream().map(row -> row.get("id")).toList();
    }

    /**
     * required 1 makes a parameter mandatory and 0 optional, as paramsTakeTheirValues relies on.
     */
    private static PlaygroundParamsField param(String field, int required) {
        PlaygroundParamsField param = new PlaygroundParamsField();
        param.setField(field);
        param.setRequired(required);
        return param;
    }
}
