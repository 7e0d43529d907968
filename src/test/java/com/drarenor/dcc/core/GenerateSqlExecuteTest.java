/*
 * Checks the MySQL SQL that GenerateSqlExecute builds for the shared amount-by-customer query. The
 * main orders table leads the FROM, the sum casts amount to a decimal and only the dimension is
 * grouped. The count query wraps the unpaged text.
 */
package com.drarenor.dcc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import org.junit.jupiter.api.Test;

class GenerateSqlExecuteTest {

    @Test
    void translatesGroupedQueryForMysql() {
        SQLFragment sql = TestModels.translate(TestModels.ordersModel("mysql"), TestModels.amountByCustomer());

        String body = "SELECT `customer`.name AS `customer_name`, sum(CAST(`orders`.amount AS DECIMAL(20,6))) AS `total_amount`"
                + " FROM orders  AS `orders` INNER JOIN customer  AS `customer` ON `orders`.customer_id = `customer`.id "
                + " WHERE (`orders`.status  = 'paid') GROUP BY 1";
        assertEquals(body + " ORDER BY total_amount desc LIMIT 0,10", sql.getSelectSql());
        assertEquals("SELECT COUNT(*) AS count from (" + body + ") COUNT_TEMP", sql.getTotalSql());
    }
}
