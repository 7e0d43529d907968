/*
 * Compares the SQL produced for one grouped query across dialects: quoting, month formatting,
 * decimal casts, grouping by position or by expression, literal syntax and paging. assertSql
 * translates monthlyAmounts for one dialect, checks the paged select and the count query, and
 * returns the fragment. The PostgreSQL test then runs that fragment on a live server. Further
 * tests cover having filters on Impala, a record-level count on StarRocks, time fields without a
 * granularity, and auto default values.
 */
package com.drarenor.dcc.core.provider.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.dcc.core.TestDatabases;
import com.drarenor.dcc.core.TestModels;
import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilterChildren;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragmentResult;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.provider.QueryProvider;
import com.drarenor.dcc.core.provider.query.hive.HiveSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.impala.ImpalaSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.mysql.MysqlSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.starrocks.StarRocksSqlTranslatorProvider;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class DialectTranslateTest {

    @Test
    void translatesForPostgreSqlAndRunsOnIt() {
        String body = "SELECT \"customer\".name AS \"customer_name\", to_char(\"orders\".created, 'YYYY-MM') AS \"order_month\","
                + " sum(CAST(\"orders\".amount AS numeric(38,8))) AS \"totalAmount\""
                + " FROM orders  AS \"orders\" INNER JOIN customer  AS \"customer\" ON \"orders\".customer_id = \"customer\".id "
                + " WHERE (\"orders\".status  = 'paid' AND \"orders\".created  >= '2024-01-20 00:00:00') GROUP BY 1, 2";
        // Page 2 of size 1 becomes LIMIT 1 offset 1, which skips one row.
        SQLFragment fragment = assertSql("PostgreSQL", body + " ORDER BY \"totalAmount\" desc LIMIT 1 offset 1", body);

        DataSource ds = TestDatabases.pg();
        // Trace: the paid orders on or after the cut-off are Ann's 20 and Bob's 7, in the same
        // month. Ann's 10 is older and her 5 is pending. Sorted by total descending, Ann comes
        // first, so the second one-row page holds Bob, and the total counts both groups. The cast
        // to numeric(38,8) gives Bob's 7 eight decimal places.
        TestDatabases.createOrders(ds);
        DataModel model = TestModels.ordersModel("PostgreSQL");
        // sqlExecute receives the fragment translated above, together with the model, the query
        // and the data source.
        SQLFragmentResult result = (SQLFragmentResult) ProviderFactory.getQueryProvider("PostgreSQL").sqlExecute(
                SQLTranslateVo.builder().dataModel(model).playgroundQuery(monthlyAmounts()).ds(ds).sqlFragment(fragment).build());
        assertEquals(List.of(List.of("Bob", "2024-02", new BigDecimal("7.00000000"))),
                result.getData().stream().map(row -> List.copyOf(row.values())).toList());
        assertEquals(2L, result.getTotal());
    }

    @Test
    void translatesForHive() {
        String body = "SELECT `customer`.name AS `customer_name`, DATE_FORMAT(`orders`.created,'yyyy-MM') AS `order_month`,"
                + " sum(`orders`.amount) AS `totalAmount`"
                + " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id "
                + " WHERE (`orders`.status  = 'paid' AND `orders`.created  >= '2024-01-20 00:00:00')"
                + " GROUP BY `customer`.name, DATE_FORMAT(`orders`.created,'yyyy-MM')";
        // Hive groups by the full expressions and sums amount without a cast. The paged query sits
        // inside an outer select that lists the aliases again, while the count query wraps only
        // the inner body.
        assertSql("hive", "select customer_name,totalAmount,order_month from ("
                + body + " ORDER BY totalAmount desc LIMIT 1 offset 1) temp", body);
    }

    @Test
    void translatesForImpala() {
        String body = "SELECT `customer`.name AS `customer_name`, from_unixtime(UNIX_TIMESTAMP(`orders`.created), 'yyyy-MM') AS `order_month`,"
                + " sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `totalAmount`"
                + " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id "
                + " WHERE (`orders`.status  = 'paid' AND `orders`.created  >= '2024-01-20 00:00:00') GROUP BY 1, 2";
        assertSql("impala", body + " ORDER BY totalAmount desc LIMIT 1 offset 1", body);

        // Impala compares numbers only with numbers: a number stays bare, other text is a quoted literal
        PlaygroundQuery query = TestModels.amountByCustomer();
        // A measure filter lands in HAVING on the sum expression. 8 compares as a number, while
        // 1'000, not being a number, becomes a quoted literal with its quote escaped by a
        // backslash.
        query.getMeasures().get(0).setFilter(TestModels.group("and", TestModels.filter("orders__amount", "gt", "const", "8"),
                TestModels.filter("orders__amount", "lt", "const", "1'000")));
        PlaygroundHavingFilter having = new PlaygroundHavingFilter();
        having.setLogical("and");
        // The having-filter children form their own bracketed group after the measure filters,
        // each applied to a count over the field.
        having.getChildren().addAll(List.of(countOver("8"), countOver("1'000")));
        query.setHavingFilters(List.of(having));
        String sum = "sum(CAST(`orders`.amount AS DECIMAL(20,6)))";
        assertTrue(TestModels.translate(TestModels.ordersModel("impala"), query).getSelectSql().contains(" HAVING (" + sum + "  > 8 AND "
                + sum + "  < '1\\'000') AND (count(`orders`.amount) > 8 AND count(`orders`.amount) > '1\\'000')"));
    }

    @Test
    void translatesForOracle() {
        String body = "SELECT \"customer\".name AS \"customer_name\", TO_CHAR(\"orders\".created,'YYYY-MM') AS \"order_month\","
                + " sum(CAST(\"orders\".amount AS DECIMAL(20,8))) AS \"totalAmount\""
                + " FROM orders \"orders\" INNER JOIN customer \"customer\" ON \"orders\".customer_id = \"customer\".id "
                + " WHERE (\"orders\".status  = 'paid' AND \"orders\".created  >= TO_DATE('2024-01-20 00:00:00', 'YYYY-MM-DD HH24:MI:SS'))"
                + " GROUP BY \"customer\".name, TO_CHAR(\"orders\".created,'YYYY-MM')";
        // Oracle puts no AS before table aliases and wraps constant times in TO_DATE. It pages
        // with rownum: rows up to 2 (page 2 times size 1) are kept, and those with row_num up to 1
        // are dropped, leaving the second row.
        assertSql("oracle", "SELECT * FROM ( SELECT DE_TMP.*, rownum row_num FROM ( " + body
                + " ORDER BY \"totalAmount\" desc ) DE_TMP WHERE rownum <= 2 ) WHERE row_num > 1 ", body);
    }

    @Test
    void translatesForSqlServer() {
        String body = "SELECT \"customer\".name AS \"customer_name\", substring( convert(varchar,\"orders\".created,120),1,7) AS \"order_month\","
                + " sum(CONVERT(DECIMAL(20,6), \"orders\".amount)) AS \"totalAmount\""
                + " FROM orders  AS \"orders\" INNER JOIN customer  AS \"customer\" ON \"orders\".customer_id = \"customer\".id "
                + " WHERE (\"orders\".status  = N'paid' AND \"orders\".created  >= N'2024-01-20 00:00:00')"
                + " GROUP BY \"customer\".name, substring( convert(varchar,\"orders\".created,120),1,7)";
        // SQL Server prefixes string literals with N, groups by expressions and pages with OFFSET
        // and FETCH NEXT.
        assertSql("sqlServer", body + " ORDER BY totalAmount desc OFFSET 1 ROWS FETCH NEXT 1 ROWS ONLY", body);
    }

    @Test
    void translatesForStarRocks() {
        String body = "SELECT `customer`.name AS `customer_name`, DATE_FORMAT(`orders`.created,'%Y-%m') AS `order_month`,"
                + " sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `totalAmount`"
                + " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id "
                + " WHERE (`orders`.status  = 'paid' AND `orders`.created  >= '2024-01-20 00:00:00') GROUP BY 1, 2";
        // StarRocks uses the LIMIT offset,count form, here 1,1.
        assertSql("StarRocks", body + " ORDER BY totalAmount desc LIMIT 1,1", body);

        PlaygroundQuery wholeRecords = monthlyAmounts();
        // With page type 1, the count query no longer groups by the dimensions. It selects the
        // main table's key orders.id and groups by it, counting order rows instead of
        // customer-month groups.
        wholeRecords.getPage().setPageType(1);
        assertEquals("SELECT COUNT(*) AS count from (SELECT `orders`.id AS id FROM orders  AS `orders` INNER JOIN customer  AS `customer`"
                        + " ON `orders`.customer_id = `customer`.id  WHERE (`orders`.status  = 'paid' AND `orders`.created  >= '2024-01-20 00:00:00')"
                        + " GROUP BY 1) COUNT_TEMP",
                TestModels.translate(TestModels.ordersModel("StarRocks"), wholeRecords).getTotalSql());
    }

    @Test
    void timeWithoutGranularityKeepsTheRawField() {
        for (String dsType : List.of("mysql", "PostgreSQL", "hive", "impala", "oracle", "sqlServer", "StarRocks")) {
            // The prefix is the dialect's identifier quote, a backtick or a double quote, so one
            // check fits all seven dialects.
            String q = DataSourceTypeEnum.getKeywordPrefixByType(dsType);
            String sql = latestCreated(dsType, DateGranularityEnum.NULL);
            // With granularity NULL, neither the created dimension nor the max over it gets a
            // date-format wrapper.
            assertTrue(sql.contains(", " + q + "orders" + q + ".created AS ") && sql.contains(" max(" + q + "orders" + q + ".created) AS "), sql);
        }
        // A Java null granularity gives the same raw field on Hive.
        assertTrue(latestCreated("hive", null).contains(" max(`orders`.created) AS "));

        ProgrammeBaseField time = new ProgrammeBaseField();
        time.setDataType(Constants.FIELD_TYPE_TIME);
        // On a time field, getCubeField returns the column expression unchanged when no
        // granularity is set. For these four providers it also does so when the granularity is
        // NULL.
        assertEquals("t.created", new HiveSqlTranslatorProvider().getCubeField(time, "t.created"));
        time.setDateGranularity(DateGranularityEnum.NULL);
        for (QueryProvider provider : List.of(new HiveSqlTranslatorProvider(), new MysqlSqlTranslatorProvider(),
                new StarRocksSqlTranslatorProvider(), new ImpalaSqlTranslatorProvider())) {
            assertEquals("t.created", provider.getCubeField(time, "t.created"));
        }
    }

    @Test
    void autoDefaultValueDependsOnFieldType() {
        // A dimension with default value auto becomes a constant chosen by field type: the text
        // field customer__name gives 'default' and the numeric customer_id gives 0. Only status
        // stays a column, and it is grouped as position 3. With no customer column left, the
        // customer join drops out of FROM.
        PlaygroundQuery query = TestModels.amountByCustomer();
        query.getDimensions().get(0).setDefaultValue("auto");
        PlaygroundDimensionField customerId = TestModels.dimension("orders__customer_id");
        customerId.setDefaultValue("auto");
        query.getDimensions().add(customerId);
        query.getDimensions().add(TestModels.dimension("orders__status"));
        query.getShowFieldsMapping().put("orders__customer_id", "customer_id");
        query.getShowFieldsMapping().put("orders__status", "status");

        assertEquals("SELECT 'default' AS `customer_name`, 0 AS `customer_id`, `orders`.status AS `status`,"
                        + " sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `total_amount`"
                        + " FROM orders  AS `orders` WHERE (`orders`.status  = 'paid') GROUP BY 3 ORDER BY total_amount desc LIMIT 0,10",
                TestModels.translate(TestModels.ordersModel("mysql"), query).getSelectSql());
    }

    /**
     * Adds orders__created as the second dimension and replaces the sum with max over created.
     * Both get the same granularity, so the raw-field case can be checked in every dialect.
     */
    private static String latestCreated(String dsType, DateGranularityEnum granularity) {
        PlaygroundQuery query = TestModels.amountByCustomer();
        query.getDimensions().add(TestModels.dimension("orders__created"));
        query.getDimensions().get(1).setDateGranularity(granularity);
        query.getMeasures().set(0, TestModels.measure("orders__created", "max"));
        query.getMeasures().get(0).setDateGranularity(granularity);
        return TestModels.translate(TestModels.ordersModel(dsType), query).getSelectSql();
    }

    /**
     * Builds a having child that counts orders__amount and compares the count with gt to the given
     * text.
     */
    private static PlaygroundHavingFilterChildren countOver(String data) {
        PlaygroundHavingFilterChildren child = new PlaygroundHavingFilterChildren();
        child.setField("orders__amount");
        child.setAggregator(TestModels.aggregator("count"));
        child.setOperator("gt");
        child.setDataType(0);
        child.setData(data);
        return child;
    }

    /**
     * countedSql is the unpaged body. Each dialect's count query wraps it, even where the select
     * itself is wrapped for paging.
     */
    private static SQLFragment assertSql(String dsType, String selectSql, String countedSql) {
        SQLFragment sql = TestModels.translate(TestModels.ordersModel(dsType), monthlyAmounts());
        assertEquals(selectSql, sql.getSelectSql());
        assertEquals("SELECT COUNT(*) AS count from (" + countedSql + ") COUNT_TEMP", sql.getTotalSql());
        return sql;
    }

    /**
     * Paid amounts (alias totalAmount) by customer and month since 2024-01-20, largest first, the
     * second page of one row.
     */
    private static PlaygroundQuery monthlyAmounts() {
        // The month dimension uses y_M granularity, and the later put replaces the total_amount
        // alias with totalAmount. The date filter joins the status filter in the existing and
        // group.
        PlaygroundQuery query = TestModels.amountByCustomer();
        PlaygroundDimensionField month = TestModels.dimension("orders__created");
        month.setDateGranularity(DateGranularityEnum.y_M);
        query.getDimensions().add(month);
        query.getShowFieldsMapping().put("orders__created", "order_month");
        query.getShowFieldsMapping().put("orders__amount", "totalAmount");
        query.getFilter().getChildren().add(TestModels.filter("orders__created", "ge", "const", "2024-01-20 00:00:00"));
        query.getPage().setPageNo(2);
        query.getPage().setPageSize(1);
        return query;
    }
}
