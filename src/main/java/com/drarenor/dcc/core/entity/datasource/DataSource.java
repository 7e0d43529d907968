package com.drarenor.dcc.core.entity.datasource;

import lombok.Data;

/**
 * 数据源: 类型与JDBC连接设置
 */
@Data
public class DataSource {
    /**
     * 数据源类型, 如 mysql, PostgreSQL
     */
    private String type;
    private String url;
    private String user;
    private String password;
}
