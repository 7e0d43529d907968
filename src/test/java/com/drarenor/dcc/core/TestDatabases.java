/*
 * Gives tests DataSource objects for local MySQL-protocol and PostgreSQL servers, with settings
 * overridable through system properties. execute runs one parameterized statement on a fresh JDBC
 * connection. createOrders uses it to recreate the tables behind TestModels.ordersModel. Callers
 * need the servers running, and each call opens and closes its own connection.
 */
package com.drarenor.dcc.core;

import com.drarenor.dcc.core.entity.datasource.DataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The test databases: MariaDB and PostgreSQL on this machine unless system properties say
 * otherwise.
 */
public final class TestDatabases {

    private TestDatabases() {
    }

    public static DataSource mysql() {
        return dataSource("mysql", "mysql", "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true", "root");
    }

    public static DataSource pg() {
        return dataSource("PostgreSQL", "pg", "jdbc:postgresql://127.0.0.1:5432/test", "postgres");
    }

    /**
     * The prefix picks the property names, such as pg.url, pg.user and pg.password; each falls
     * back to the given default when unset. The type string is the one the tests also pass to
     * ProviderFactory lookups.
     */
    private static DataSource dataSource(String type, String prefix, String url, String user) {
        DataSource ds = new DataSource();
        ds.setType(type);
        ds.setUrl(System.getProperty(prefix + ".url", url));
        ds.setUser(System.getProperty(prefix + ".user", user));
        ds.setPassword(System.getProperty(prefix + ".password", ""));
        return ds;
    }

    /**
     * Runs one statement with its values as parameters.
     */
    public static void execute(DataSource ds, String sql, Object... values) {
        try (Connection connection = DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[i] binds to position i + 1. The number of
            // values must match the number of placeholders.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            // Wrapping the checked SQLException keeps callers free of throws clauses, and any
            // database failure ends the test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates the orders and customer tables of TestModels.ordersModel and fills them: Ann has
     * paid orders of 10 and 20 and a pending one of 5, Bob a paid one of 7.
     */
    public static void createOrders(DataSource ds) {
        execute(ds, "DROP TABLE IF EXISTS orders");
        execute(ds, "DROP TABLE IF EXISTS customer");
        execute(ds, "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(50))");
        execute(ds, "CREATE TABLE orders (id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2), status VARCHAR(20), created TIMESTAMP)");
        execute(ds, "INSERT INTO customer VALUES (?, ?), (?, ?)", 1, "Ann", 2, "Bob");
        Object[][] orders = {
                {1, 1, 10, "paid", "2024-01-15 10:00:00"}, {2, 1, 20, "paid", "2024-02-03 11:00:00"},
                {3, 1, 5, "pending", "2024-02-20 12:00:00"}, {4, 2, 7, "paid", "2024-02-21 13:00:00"}};
        for (Object[] order : orders) {
            // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss text form and throws
            // IllegalArgumentException on anything else.
            execute(ds, "INSERT INTO orders VALUES (?, ?, ?, ?, ?)", order[0], order[1], order[2], order[3],
                    java.sql.Timestamp.valueOf((String) order[4]));
        }
    }
}
