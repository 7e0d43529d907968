package com.drarenor.dcc.core.enums;

import lombok.Getter;

/**
 * Data source types. type and name() are spelled as the dialect names of the dcc API, getName()
 * is the display name, which equals the type ignoring case.
 */
@Getter
public enum DataSourceTypeEnum {
    mysql("mysql", "MySQL", "`"),
    PostgreSQL("PostgreSQL", "PostgreSQL", "\""),
    hive("hive", "Hive", "`"),
    impala("impala", "Impala", "`"),
    oracle("oracle", "Oracle", "\""),
    sqlServer("sqlServer", "SQLServer", "\""),
    StarRocks("StarRocks", "StarRocks", "`");

    private final String type;
    private final String name;
    private final String keywordPrefix;

    DataSourceTypeEnum(String type, String name, String keywordPrefix) {
        this.type = type;
        this.name = name;
        this.keywordPrefix = keywordPrefix;
    }

    /**
     * Matching ignores case; an unknown or null type gets MySQL's prefix, as it gets MySQL's
     * translator.
     */
    public static String getKeywordPrefixByType(String type) {
        for (DataSourceTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value.keywordPrefix;
            }
        }
        return mysql.keywordPrefix;
    }
}
