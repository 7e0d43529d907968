package com.drarenor.dcc.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.exception.CustomException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DruidSQLParserTest {

    @Test
    void parsesSelectWithJoinsIntoTablesAndLinks() {
        List<String> statement = new ArrayList<>(List.of(""));
        DataModel model = DruidSQLParser.parse("select o.id, c.name, p.title from orders o"
                + " join customer c on o.customer_id = c.id and c.tenant = o.tenant and c.status <> 'closed'"
                + " left join product p on p.id = o.product_id and p.kind = 1", "mysql", statement);

        assertEquals("select", statement.get(0));
        assertEquals(List.of("o=orders[customer_id, id, product_id, tenant]", "c=customer[id, name, status, tenant]",
                "p=product[id, kind, title]"), model.getTables().stream().map(DruidSQLParserTest::table).collect(Collectors.toList()));
        assertEquals(List.of("o=orders(customer_id,tenant) inner c=customer(id,tenant) [c__status not_eq const closed]",
                "p=product(id) left o=orders(product_id) [p__kind eq const 1]"),
                model.getLinks().stream().map(DruidSQLParserTest::link).collect(Collectors.toList()));

        CustomException e = assertThrows(CustomException.class, () -> DruidSQLParser.parse(
                "select o.id from orders o join customer c on customer_id = c.id", "mysql", statement));
        assertEquals("sql中的字段不支持无表名或无表别名：customer_id", e.getMessage());
    }

    @Test
    void parsesMysqlCreateTableIntoFieldsWithTypes() {
        DataModel model = DruidSQLParser.parse("CREATE TABLE `orders` (`id` INT(11) NOT NULL COMMENT 'Order id',"
                + " `amount` DECIMAL(10,2) COMMENT 'Amount', `status` VARCHAR(20), `created` DATETIME,"
                + " PRIMARY KEY (`id`)) COMMENT='Orders'", "mysql", new ArrayList<>(List.of("")));

        ModelTable table = model.getTables().get(0);
        assertEquals(List.of("orders", "Orders", "orders"), List.of(table.getCode(), table.getName(), table.getPath()));
        assertEquals(List.of("id Order id 2 1", "amount Amount 3 0", "status status 0 0", "created created 1 0"),
                table.getFields().stream().map(f -> f.getCode() + " " + f.getName() + " " + f.getDataType() + " " + f.getPrimaryKey())
                        .collect(Collectors.toList()));
        assertEquals(List.of(), model.getLinks());
    }

    private static String table(ModelTable table) {
        return table.getPath() + "=" + table.getCode()
                + table.getFields().stream().map(f -> f.getCode()).sorted().collect(Collectors.toList());
    }

    private static String link(ModelLink link) {
        List<String> filters = new ArrayList<>();
        for (PlaygroundFilter f : link.getFilter().getChildren()) {
            filters.add(f.getLeftValue() + " " + f.getOperator() + " " + f.getRightType() + " " + f.getRightValue());
        }
        return link.getSourcePath() + "=" + link.getSourceTable() + "(" + link.getSourceField() + ") " + link.getUnionType() + " "
                + link.getTargetPath() + "=" + link.getTargetTable() + "(" + link.getTargetField() + ") " + filters;
    }
}
