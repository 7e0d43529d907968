package com.drarenor.dcc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.model.dto.Model;
import com.drarenor.dcc.model.dto.ModelQuery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryUtilTest {

    static final String MODEL = "{'id':1,'code':'shop','dataSourceType':'0','tables':["
            + "{'id':1,'code':'orders','fields':[{'id':11,'name':'id','dataType':'int'},{'id':12,'name':'customer_id','dataType':'int'},"
            + "{'id':13,'name':'amount','dataType':'decimal'},{'id':14,'name':'status','dataType':'varchar'}]},"
            + "{'id':2,'code':'customer','fields':[{'id':21,'name':'id','dataType':'int'},{'id':22,'name':'name','dataType':'varchar'}]}],"
            + "'links':[{'sourceTable':1,'sourceField':'12','targetTable':2,'targetField':'21'}]}";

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
        String page = " ORDER BY amount desc LIMIT 0,10";

        SQLFragment preview = QueryUtil.translateSql(model, query(true, null));
        assertEquals(String.format(sql, "${amt_start}", "${amt_end}", "${st}") + page, preview.getSelectSql());
        SQLFragment values = QueryUtil.translateSql(model, query(false, "5,15"));
        assertEquals(String.format(sql, "5", "15", "paid") + page, values.getSelectSql());
        assertEquals("SELECT COUNT(*) AS count from (" + String.format(sql, "5", "15", "paid") + ") COUNT_TEMP",
                values.getTotalSql());

        assertNull(QueryUtil.translateSql(model, query(false, "5")));
    }

    @Test
    void mainPrintsQueryInfoOfHistoryFile(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("history.json"), "{\"dataSourceType\":0,\n"
                + "\"returnColumn\":[{\"bandingField\":\"orders__amount\",\"type\":\"decimal\"},{\"bandingField\":\"customer__name\"}],\n"
                + "\"requestColumn\":[{\"bandingField\":\"orders__status\",\"param\":\"st\",\"opType\":2}]}");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            QueryUtil.main(new String[] {file.toString()});
        } finally {
            System.setOut(out);
        }
        assertEquals("{\"computedFields\":[],\"dataType\":2,\"dimensions\":[{\"dataType\":\"FLOAT\",\"field\":\"orders__amount\"},"
                + "{\"dataType\":\"STRING\",\"field\":\"customer__name\"}],\"distinct\":false,\"filter\":{\"children\":[{\"children\":[],"
                + "\"fieldFunctionFlag\":false,\"leftValue\":\"orders__status\",\"operator\":\"2\",\"rightType\":\"param\"}],"
                + "\"fieldFunctionFlag\":false},\"measures\":[]}", printed.toString().trim());
    }
}
