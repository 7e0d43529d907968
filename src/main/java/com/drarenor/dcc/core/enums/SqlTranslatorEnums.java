/*
 * Links each supported data source type name to the service name of its SQL translator provider.
 * getServiceName scans the constants and returns the service name of the first one whose type
 * matches, and otherwise returns the MySQL entry's.
 */
package com.drarenor.dcc.core.enums;

import lombok.Getter;

@Getter
public enum SqlTranslatorEnums {
    /**
     * Lookup walks values() in declaration order, so if two type names ever matched
     * case-insensitively, the earlier constant would win.
     */
    MYSQL("mysqlSqlTranslatorProvider", DataSourceTypeEnum.mysql.getName()),
    PG("pgSqlTranslatorProvider", DataSourceTypeEnum.PostgreSQL.getName()),
    HIVE("hiveSqlTranslatorProvider", DataSourceTypeEnum.hive.getName()),
    IMPALA("impalaSqlTranslatorProvider", DataSourceTypeEnum.impala.getName()),
    ORACLE("oracleSqlTranslatorProvider", DataSourceTypeEnum.oracle.getName()),
    SQLSERVER("sqlServerSqlTranslatorProvider", DataSourceTypeEnum.sqlServer.getName()),
    STARROCKS("starRocksSqlTranslatorProvider", DataSourceTypeEnum.StarRocks.getName());


    private String serviceName;
    private String dsType;

    SqlTranslatorEnums(String serviceName, String dsType) {
        this.serviceName = serviceName;
        this.dsType = dsType;
    }

    /**
     * Matching on the data source type name ignores case.
     */
    public static String getServiceName(String type) {
        for (SqlTranslatorEnums sqlTranslatorEnum : SqlTranslatorEnums.values()) {
            // Calling equalsIgnoreCase on the constant's own dsType keeps a null argument from
            // throwing, since equalsIgnoreCase(null) is false.
            if (sqlTranslatorEnum.dsType.equalsIgnoreCase(type)) {
                return sqlTranslatorEnum.serviceName;
            }
        }

        // Any unmatched type, including null, falls back to the MySQL translator rather than
        // failing.
        return SqlTranslatorEnums.MYSQL.serviceName;
    }
}
