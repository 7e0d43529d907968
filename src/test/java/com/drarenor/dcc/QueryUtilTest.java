/*
 * Exercises QueryUtil, which turns a saved model plus an API-style ModelQuery of dimensions,
 * filter, request, return and order columns into SQL. One test compares the text in preview mode,
 * where request columns become ${param} placeholders, with value mode, where their values are
 * inlined. Another builds a self-join with range conditions on links and runs the SQL on MariaDB
 * to check the rows. The last runs QueryUtil.main on a history file and compares what it prints.
 */
package com.drarenor.dcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.drarenor.dcc.core.TestDatabases;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.datasource.DataSourceRequest;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.model.dto.Model;
import com.drarenor.dcc.model.dto.ModelQuery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryUtilTest {

    /**
     * Holds two tables linked from orders.customer_id (field 12) to customer.id (field 21).
     * Queries address fields as table__field keys, such as orders__amount.
     */
    static final String MODEL = "{'id':1,'code':'shop','dataSourceType':'0','tables':["
            + "{'id':1,'code':'orders','fields':[{'id':11,'name':'id','dataType':'int'},{'id':12,'name':'customer_id','dataType':'int'},"
            + "{'id':13,'name':'amount','dataType':'decimal'},{'id':14,'name':'status','dataType':'varchar'}]},"
            + "{'id':2,'code':'customer','fields':[{'id':21,'name':'id','dataType':'int'},{'id':22,'name':'name','dataType':'varchar'}]}],"
            + "'links':[{'sourceTable':1,'sourceField':'12','targetTable':2,'targetField':'21'}]}";

    /**
     * Filter children point at request columns through the param right type. In the expected SQL,
     * opType 10 on amt becomes a BETWEEN over amt_start and amt_end, and opType 0 on st an
     * equality. amounts is pasted into the JSON as text, so null arrives as the word null; preview
     * mode does not read it.
     */
    private static ModelQuery query(boolean preview, String amounts) {
        ModelQuery query = JSON.parseObject("{'pageNum':1,'pageSize':10,'queryInfo':{'distinct':false,"
                + "'dimensions':[{'field':'customer__name','dataType':'varchar'},{'field':'orders__amount','dataType':'decimal'}],"
                + "'filter':{'logical':'and','children':[{'leftValue':'orders__amount','operator':'10','rightType':'param'},"
                + "{'leftValue':'orders__status','operator':'0','rightType':'param'}]}},"
                + "'returnColumn':[{'bandingField':'customer__name','param':'customer'},{'bandingField':'orders__amount','param':'amount'}],"
                + "'requestColumn':[{'bandingField':'orders__amount','param':'amt','opType':10,'required':1,'value':'" + amounts + "'},"
                + "{'bandingField':'orders__status','param':'st','opType':0,'required':0,'value':'paid'}],"
                + "'orderColumn':[{'field':'orders__amount','type':'desc'}]}", ModelQuery.class);
        query.setPreview(preview);
        return query;
    }

    @Test
    void translatesApiQueryWithPlaceholdersOrValues() {
        Model model = JSON.parseObject(MODEL, Model.class);
        String sql = "SELECT `customer`.name AS `customer`, `orders`.amount AS `amount` FROM customer  AS `customer`"
                + " INNER JOIN orders  AS `orders` ON `customer`.id = `orders`.customer_id "
                + " WHERE (`orders`.amount  BETWEEN %s AND %s AND `orders`.status  = '%s') GROUP BY 1, 2";
        // Page 1 of size 10 becomes LIMIT 0,10, an offset of zero. The order column uses the
        // returned param name amount rather than the field key.
        String page = " ORDER BY amount desc LIMIT 0,10";

        SQLFragment preview = QueryUtil.translateSql(model, query(true, null));
        assertEquals(String.format(sql, "${amt_start}", "${amt_end}", "${st}") + page, preview.getSelectSql());
        // With preview off, 5,15 is split at the comma into the two BETWEEN bounds, and st takes
        // its stored value paid. The total SQL counts the unpaged query.
        SQLFragment values = QueryUtil.translateSql(model, query(false, "5,15"));
        assertEquals(String.format(sql, "5", "15", "paid") + page, values.getSelectSql());
        assertEquals("SELECT COUNT(*) AS count from (" + String.format(sql, "5", "15", "paid") + ") COUNT_TEMP",
                values.getTotalSql());

        // A single value cannot fill the range on the required amt column, and translateSql then
        // returns null instead of SQL.
        assertNull(QueryUtil.translateSql(model, query(false, "5")));
    }

    /**
     * Shops 32 and 34 share a code (a self-join); sales join their shop when qty lies between two
     * shop fields; a named measure is returned and sorted, another keeps its name.
     */
    @Test
    void runsLinkFieldRangeSelfJoinAndNamedMeasuresOnMariaDb() {
        // %1$d prefixes the table id to each last digit. The copy for table 32 gets fields 321 to
        // 325 and the copy for 34 gets 341 to 345, both over the same table p11_shop.
        String shop = "'code':'p11_shop','fields':[{'id':%1$d1,'name':'region','dataType':'varchar'},{'id':%1$d2,'name':'name',"
                + "'dataType':'varchar'},{'id':%1$d3,'name':'id','dataType':'int'},{'id':%1$d4,'name':'min_qty','dataType':'int'},"
                + "{'id':%1$d5,'name':'max_qty','dataType':'int'}]";
        // Link one joins sale.shop_id to shop 32's id and keeps qty between its min_qty and
        // max_qty. Link two joins shop 32 to shop 34 by region and excludes the same id, pairing
        // each shop with the other shops of its region. The link filters are given here as JSON
        // text.
        Model model = JSON.parseObject("{'dataSourceType':'0','tables':[{'id':32," + String.format(shop, 32) + "},"
                + "{'id':33,'code':'p11_sale','fields':[{'id':332,'name':'shop_id','dataType':'int'},{'id':333,'name':'qty','dataType':'int'}]},"
                + "{'id':34," + String.format(shop, 34) + "}],'links':[{'sourceTable':33,'sourceField':'332','targetTable':32,"
                + "'targetField':'323','logical':'and','filter':'{\"leftValue\":\"333\",\"operator\":\"between\","
                + "\"rightType\":\"field\",\"rightValue\":\"324#325\"}'},{'sourceTable':32,'sourceField':'321',"
                + "'targetTable':34,'targetField':'341','logical':'and','filter':'{\"leftValue\":\"343\","
                + "\"operator\":\"not_eq\",\"rightType\":\"field\",\"rightValue\":\"323\"}'}]}", Model.class);
        ModelQuery query = JSON.parseObject("{'pageNum':1,'pageSize':10,'preview':false,'queryInfo':{'distinct':false,"
                + "'dimensions':[{'field':'p11_shop_32__name','dataType':'varchar'},{'field':'p11_shop_34__name','dataType':'varchar'}],"
                + "'measures':[{'field':'p11_sale_33__qty','name':'Units sold','dataType':'int','aggregator':{'function':'sum'}},"
                + "{'field':'p11_sale_33__shop_id','name':'Sales','dataType':'int','aggregator':{'function':'count'}}]},"
                + "'returnColumn':[{'bandingField':'p11_shop_32__name','param':'shop'},{'bandingField':'p11_shop_34__name','param':'peer'},"
                + "{'bandingField':'p11_sale_33__qty','param':'units'}],'orderColumn':[{'field':'p11_sale_33__qty','type':'desc'}]}",
                ModelQuery.class);
        String sql = QueryUtil.translateSql(model, query).getSelectSql();
        // Tables that share a code get aliases suffixed with their table id, which keeps the two
        // self-join copies apart.
        assertTrue(sql.contains("`p11_sale_33`.qty  BETWEEN `p11_shop_32`.min_qty AND `p11_shop_32`.max_qty"), sql);

        DataSource ds = TestDatabases.mysql();
        // Dropping first lets the test rerun on a database that still holds the tables from an
        // earlier run.
        TestDatabases.execute(ds, "DROP TABLE IF EXISTS p11_shop, p11_sale");
        TestDatabases.execute(ds, "CREATE TABLE p11_shop (region VARCHAR(9), name VARCHAR(9), id INT, min_qty INT, max_qty INT)");
        TestDatabases.execute(ds, "CREATE TABLE p11_sale (shop_id INT, qty INT)");
        TestDatabases.execute(ds, "INSERT INTO p11_shop VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                "north", "A", 1, 1, 5, "north", "B", 2, 3, 9, "south", "C", 3, 0, 99);
        TestDatabases.execute(ds, "INSERT INTO p11_sale VALUES (?, ?), (?, ?), (?, ?), (?, ?)", 1, 3, 1, 7, 2, 4, 3, 2);
        // Trace: sale (1,3) fits A's range 1 to 5, and A's peer in north is B. Sale (1,7) is
        // outside A's range. Sale (2,4) fits B's 3 to 9 with peer A. Sale (3,2) fits C, but C has
        // no other shop in south, so the inner join drops it. Ordering by units descending gives
        // B/A with 4 before A/B with 3. The count measure is not among the return columns, so it
        // keeps its name Sales.
        List<Map<String, Object>> rows = ProviderFactory.getProvider("mysql")
                .fetchOriginQueryData(DataSourceRequest.builder().datasource(ds).query(sql).build());
        assertEquals("[{shop=B, peer=A, units=4, Sales=1}, {shop=A, peer=B, units=3, Sales=1}]",
                rows.toString());
    }

    @Test
    void mainPrintsQueryInfoOfHistoryFile(@TempDir Path dir) throws Exception {
        // The history file has no dimensions or filter of its own. The printed result builds the
        // dimensions from the return columns and the filter from the request column.
        Path file = Files.writeString(dir.resolve("history.json"), "{\"dataSourceType\":0,\n"
                + "\"returnColumn\":[{\"bandingField\":\"orders__amount\",\"type\":\"decimal\"},{\"bandingField\":\"customer__name\"}],\n"
                + "\"requestColumn\":[{\"bandingField\":\"orders__status\",\"param\":\"st\",\"opType\":2}]}");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapping System.out captures what main prints. The finally block puts the real stream
        // back even when main throws, so later tests still print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            QueryUtil.main(new String[] {file.toString()});
        } finally {
            System.setOut(out);
        }
        // The declared decimal type comes out as FLOAT, and a return column without a type
        // defaults to STRING. The request column with opType 2 becomes a param filter whose
        // operator is the text 2.
        assertEquals("{\"computedFields\":[],\"dataType\":2,\"dimensions\":[{\"dataType\":\"FLOAT\",\"field\":\"orders__amount\"},"
                + "{\"dataType\":\"STRING\",\"field\":\"customer__name\"}],\"distinct\":false,\"filter\":{\"children\":[{\"children\":[],"
                + "\"fieldFunctionFlag\":false,\"leftValue\":\"orders__status\",\"operator\":\"2\",\"rightType\":\"param\"}],"
                + "\"fieldFunctionFlag\":false},\"measures\":[]}", printed.toString().trim());
    }
}
