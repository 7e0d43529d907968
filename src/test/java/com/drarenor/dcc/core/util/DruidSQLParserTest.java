/*
 * Tests DruidSQLParser.parse, which takes SQL text, a dialect name and a one-element list, and
 * returns a DataModel of tables and links. The table and link helpers render the model as strings
 * so each test can compare it in one assertion. One test also runs against a MariaDB source from
 * TestDatabases and checks that the model, once translated back to SQL, returns the same rows as
 * the original select.
 */
package com.drarenor.dcc.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.core.TestDatabases;
import com.drarenor.dcc.core.TestModels;
import com.drarenor.dcc.core.datasource.Provider;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.datasource.DataSourceRequest;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.exception.CustomException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DruidSQLParserTest {

    @Test
    void parsesSelectWithJoinsIntoTablesAndLinks() {
        // The list must be mutable because parse writes the statement kind into slot 0, which is
        // checked as "select" below.
        List<String> statement = new ArrayList<>(List.of(""));
        DataModel model = DruidSQLParser.parse("select o.id, c.name, p.title from orders o"
                + " join customer c on o.customer_id = c.`id` and c.tenant = o.tenant and c.status <> 'closed'"
                + " and o.region <> c.region and c.since <= o.created"
                + " left join `product` p on c.region <> p.region and p.`id` = o.product_id and p.`kind` = 1",
                "mysql", statement);

        assertEquals("select", statement.get(0));
        // Each table's fields come from every column referenced in the select list and the on
        // conditions. For example, orders gains created, region and tenant from the joins even
        // though the select names only o.id.
        assertEquals(List.of("o=orders[created, customer_id, id, product_id, region, tenant]",
                "c=customer[id, name, region, since, status, tenant]", "p=product[id, kind, region, title]"),
                model.getTables().stream().map(DruidSQLParserTest::table).collect(Collectors.toList()));
        // Equalities between the joined tables become paired source and target field lists, such
        // as customer_id,tenant against id,tenant. The equality is oriented so the earlier table
        // is the source, as p.id = o.product_id shows. Other conditions become filters named
        // alias__column, with the right side typed as const (quotes dropped) or field.
        assertEquals(List.of("o=orders(customer_id,tenant) inner c=customer(id,tenant) [c__status not_eq const closed,"
                + " o__region not_eq field c__region, c__since le field o__created]",
                "o=orders(product_id) left p=product(id) [c__region not_eq field p__region, p__kind eq const 1]"),
                model.getLinks().stream().map(DruidSQLParserTest::link).collect(Collectors.toList()));

        // A column without a table alias or name is rejected, and the message names that column.
        CustomException e = assertThrows(CustomException.class, () -> DruidSQLParser.parse(
                "select o.id from orders o join customer c on customer_id = c.id", "mysql", statement));
        assertEquals("sql中的字段不支持无表名或无表别名：customer_id", e.getMessage());
        // A comma join has no on condition, so it is rejected.
        e = assertThrows(CustomException.class, () -> DruidSQLParser.parse(
                "select o.id, c.name from orders o, customer c", "mysql", statement));
        assertEquals("sql中join不支持无on条件的关联", e.getMessage());

        // Backticks or double quotes are stripped, and the schema is kept as a prefix of the table
        // code.
        assertEquals("o=db.orders[id]", table(DruidSQLParser.parse(
                "select o.id from `db`.`orders` o", "mysql", statement).getTables().get(0)));
        assertEquals("o=public.orders[id]", table(DruidSQLParser.parse(
                "select o.id from \"public\".\"orders\" o", "PostgreSQL", statement).getTables().get(0)));
    }

    @Test
    void parsesMysqlCreateTableIntoFieldsWithTypes() {
        DataModel model = DruidSQLParser.parse("CREATE TABLE `orders` (`id` INT(11) NOT NULL COMMENT 'Order id',"
                + " `amount` DECIMAL(10,2) COMMENT 'Amount', `status` VARCHAR(20), `created` DATETIME,"
                + " PRIMARY KEY (`id`)) COMMENT='Orders'", "mysql", new ArrayList<>(List.of("")));

        ModelTable table = model.getTables().get(0);
        // The code comes from the table name, the name from the table COMMENT, and the path equals
        // the code when there is no alias.
        assertEquals(List.of("orders", "Orders", "orders"), List.of(table.getCode(), table.getName(), table.getPath()));
        // A column without a COMMENT takes its code as its name. The expected type codes for INT,
        // DECIMAL, VARCHAR and DATETIME are 2, 3, 0 and 1, and only the PRIMARY KEY column is
        // flagged 1.
        assertEquals(List.of("id Order id 2 1", "amount Amount 3 0", "status status 0 0", "created created 1 0"),
                table.getFields().stream().map(f -> f.getCode() + " " + f.getName() + " " + f.getDataType() + " " + f.getPrimaryKey())
                        .collect(Collectors.toList()));
        assertEquals(List.of(), model.getLinks());
    }

    @Test
    void parsesPostgreSqlAndStarRocksCreateTableUnderTheirTypeNames() {
        // Dialect-only clauses must parse without error; only the field codes are checked.
        assertEquals("t=t[id, v]", table(DruidSQLParser.parse("CREATE TABLE t (id INT GENERATED ALWAYS AS IDENTITY,"
                + " v NUMERIC DEFAULT 1::numeric)", "PostgreSQL", new ArrayList<>(List.of(""))).getTables().get(0)));
        assertEquals("t=t[id, v]", table(DruidSQLParser.parse("CREATE TABLE t (id INT, v INT) DUPLICATE KEY(id)"
                + " DISTRIBUTED BY HASH(id)", "StarRocks", new ArrayList<>(List.of(""))).getTables().get(0)));
    }

    @Test
    void translatedModelOfSelectGivesTheRowsOfTheSelectOnMariaDb() {
        DataSource ds = TestDatabases.mysql();
        // The tables are dropped first so a rerun starts from empty tables.
        TestDatabases.execute(ds, "DROP TABLE IF EXISTS p12_stock");
        TestDatabases.execute(ds, "DROP TABLE IF EXISTS p12_rest");
        TestDatabases.execute(ds, "CREATE TABLE p12_stock (sku VARCHAR(10))");
        TestDatabases.execute(ds, "CREATE TABLE p12_rest (sku VARCHAR(10), qty INT)");
        TestDatabases.execute(ds, "INSERT INTO p12_stock VALUES (?), (?), (?)", "a", "b", "c");
        TestDatabases.execute(ds, "INSERT INTO p12_rest VALUES (?, ?), (?, ?), (?, ?)", "a", 4, "b", 1, "z", 7);
        // Under the left join, sku a keeps qty 4, b gets null because 1 fails 3 < r.qty, c has no
        // match, and z is dropped. A constant on the left side is covered too.
        String sql = "select s.sku, r.qty from `p12_stock` s left join p12_rest r on r.sku = s.sku and 3 < r.qty order by s.sku";
        DataModel model = DruidSQLParser.parse(sql, "mysql", new ArrayList<>(List.of("")));
        model.setMultiTenant(0);
        // Tables are in the order they appear in the SQL, so index 0 is s and index 1 is r.
        model.getTables().get(0).setType(1);
        model.getTables().get(1).setType(2);

        PlaygroundQuery query = new PlaygroundQuery();
        query.getDimensions().addAll(List.of(TestModels.dimension("s__sku"), TestModels.dimension("r__qty")));
        // Each alias__column name is mapped back to its plain column name, and the sort matches
        // the order by, so row values line up with the original select.
        query.getShowFieldsMapping().putAll(Map.of("s__sku", "sku", "r__qty", "qty"));
        query.getSortFields().add(TestModels.sort("s__sku", "asc"));
        assertEquals(rows(ds, sql), rows(ds, TestModels.translate(model, query).getSelectSql()));
    }

    private static List<String> rows(DataSource ds, String sql) {
        // Each row becomes its values' string form, so column order and row order both affect the
        // comparison.
        return new Provider().fetchOriginQueryData(DataSourceRequest.builder().datasource(ds).query(sql).build())
                .stream().map(row -> row.values().toString()).collect(Collectors.toList());
    }

    private static String table(ModelTable table) {
        // Renders path=code[fields], with field codes sorted so the check does not depend on parse
        // order.
        return table.getPath() + "=" + table.getCode()
                + table.getFields().stream().map(f -> f.getCode()).sorted().collect(Collectors.toList());
    }

    private static String link(ModelLink link) {
        List<String> filters = new ArrayList<>();
        // Each child filter is rendered as left, operator, right type and right value.
        for (PlaygroundFilter f : link.getFilter().getChildren()) {
            filters.add(f.getLeftValue() + " " + f.getOperator() + " " + f.getRightType() + " " + f.getRightValue());
        }
        return link.getSourcePath() + "=" + link.getSourceTable() + "(" + link.getSourceField() + ") " + link.getUnionType() + " "
                + link.getTargetPath() + "=" + link.getTargetTable() + "(" + link.getTargetField() + ") " + filters;
    }
}
