/*
 * Builds one translator per dialect once, at class load, keyed by the service name
 * SqlTranslatorEnums gives it, together with a single JDBC Provider. getQueryProvider turns a data
 * source type into that service name and returns the stored translator. GenerateSqlExecute then
 * sets a fresh context on it and calls generate, so every translation for one dialect goes through
 * the same instance. getProvider hands back the one Provider whatever type it is given.
 */
package com.drarenor.dcc.core.provider;

import com.drarenor.dcc.core.datasource.Provider;
import com.drarenor.dcc.core.enums.SqlTranslatorEnums;
import com.drarenor.dcc.core.provider.query.SqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.hive.HiveSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.impala.ImpalaSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.mysql.MysqlSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.oracle.OracleSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.pg.PgSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.sqlserver.SqlServerSqlTranslatorProvider;
import com.drarenor.dcc.core.provider.query.starrocks.StarRocksSqlTranslatorProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared single instances of the dialect translators and of the data source provider.
 */
public class ProviderFactory {

    /**
     * Keys are service names, not data source types, so any lookup must first pass the type
     * through SqlTranslatorEnums.getServiceName.
     */
    private static final Map<String, SqlTranslatorProvider> queryProviderMap = new HashMap<>();
    private static final Provider provider = new Provider();

    static {
        // Seven dialects are registered here; a service name with no entry makes the map lookup
        // return null.
        queryProviderMap.put(SqlTranslatorEnums.MYSQL.getServiceName(), new MysqlSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.PG.getServiceName(), new PgSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.HIVE.getServiceName(), new HiveSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.IMPALA.getServiceName(), new ImpalaSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.ORACLE.getServiceName(), new OracleSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.SQLSERVER.getServiceName(), new SqlServerSqlTranslatorProvider());
        queryProviderMap.put(SqlTranslatorEnums.STARROCKS.getServiceName(), new StarRocksSqlTranslatorProvider());
    }

    /**
     * The translator of a data source type; unknown or null types get the MySQL one.
     */
    public static SqlTranslatorProvider getQueryProvider(String type) {
        // The map has no default of its own, so any fallback for an unknown or null type has to
        // come from the service-name lookup.
        return queryProviderMap.get(SqlTranslatorEnums.getServiceName(type));
    }

    /**
     * The data source provider; one JDBC provider serves every type.
     */
    public static Provider getProvider(String type) {
        // The type argument is not read; every caller shares this Provider, which opens a new
        // connection for each query.
        return provider;
    }
}
