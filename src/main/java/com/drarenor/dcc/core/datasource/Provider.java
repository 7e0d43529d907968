package com.drarenor.dcc.core.datasource;

import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.datasource.DataSourceRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据源提供器: runs a query on a data source over JDBC. One implementation serves every type, the
 * driver being chosen by the data source's url.
 */
public class Provider {

    /**
     * Runs request.query on request.datasource; each row maps column labels to values in query
     * order.
     */
    public List<Map<String, Object>> fetchOriginQueryData(DataSourceRequest request) {
        DataSource ds = request.getDatasource();
        try (Connection connection = DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(request.getQuery())) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("Sql execute failed: " + e.getMessage(), e);
        }
    }
}
