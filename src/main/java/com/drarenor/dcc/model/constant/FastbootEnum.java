/*
 * Maps a date-pattern key written as "yyyy-mm-dd" style text, together with a database type name,
 * to the date format string in that database's own syntax. Each constant holds one (key, format,
 * dbType) triple, and getValueByKey scans all constants for the first with an exact match on both
 * key and dbType. MySQL and StarRocks use %-style specifiers, Impala and Hive use letter patterns
 * where MM means month, and Oracle uses upper-case letters.
 */
package com.drarenor.dcc.model.constant;

import com.drarenor.dcc.core.enums.DataSourceTypeEnum;

public enum FastbootEnum {

    MYSQL_YYYYMMDD00("yyyymmdd", "%Y%m%d", "mysql"),
    MYSQL_YYYYMMDD01("yyyy-mm-dd", "%Y-%m-%d", "mysql"),
    MYSQL_YYYYMMDD02("yyyy/mm/dd", "%Y/%m/%d", "mysql"),
    MYSQL_DDMMYYYY00("ddmmyyyy", "%d%m%Y", "mysql"),
    MYSQL_DDMMYYYY01("dd-mm-yyyy", "%d-%m-%Y", "mysql"),
    MYSQL_DDMMYYYY02("dd/mm/yyyy", "%d/%m/%Y", "mysql"),
    MYSQL_MMDDYYYY00("mmddyyyy", "%m%d%Y", "mysql"),
    MYSQL_MMDDYYYY01("mm-dd-yyyy", "%m-%d-%Y", "mysql"),
    MYSQL_MMDDYYYY02("mm/dd/yyyy", "%m/%d/%Y", "mysql"),

    IMPALA_YYYYMMDD00("yyyymmdd", "yyyyMMdd", "impala"),
    IMPALA_YYYYMMDD01("yyyy-mm-dd", "yyyy-MM-dd", "impala"),
    IMPALA_YYYYMMDD02("yyyy/mm/dd", "yyyy/MM/dd", "impala"),
    IMPALA_DDMMYYYY00("ddmmyyyy", "ddMMyyyy", "impala"),
    IMPALA_DDMMYYYY01("dd-mm-yyyy", "dd-MM-yyyy", "impala"),
    IMPALA_DDMMYYYY02("dd/mm/yyyy", "dd/MM/yyyy", "impala"),
    IMPALA_MMDDYYYY00("mmddyyyy", "MMddyyyy", "impala"),
    IMPALA_MMDDYYYY01("mm-dd-yyyy", "MM-dd-yyyy", "impala"),
    IMPALA_MMDDYYYY02("mm/dd/yyyy", "MM/dd/yyyy", "impala"),
    /**
     * The Hive type string comes from DataSourceTypeEnum rather than a literal, so these constants
     * match whatever that enum's getType returns.
     */
    HIVE_YYYYMMDD00("yyyymmdd", "yyyyMMdd", DataSourceTypeEnum.hive.getType()),
    HIVE_YYYYMMDD01("yyyy-mm-dd", "yyyy-MM-dd", DataSourceTypeEnum.hive.getType()),
    HIVE_YYYYMMDD02("yyyy/mm/dd", "yyyy/MM/dd", DataSourceTypeEnum.hive.getType()),
    HIVE_DDMMYYYY00("ddmmyyyy", "ddMMyyyy", DataSourceTypeEnum.hive.getType()),
    HIVE_DDMMYYYY01("dd-mm-yyyy", "dd-MM-yyyy", DataSourceTypeEnum.hive.getType()),
    HIVE_DDMMYYYY02("dd/mm/yyyy", "dd/MM/yyyy", DataSourceTypeEnum.hive.getType()),
    HIVE_MMDDYYYY00("mmddyyyy", "MMddyyyy", DataSourceTypeEnum.hive.getType()),
    HIVE_MMDDYYYY01("mm-dd-yyyy", "MM-dd-yyyy", DataSourceTypeEnum.hive.getType()),
    HIVE_MMDDYYYY02("mm/dd/yyyy", "MM/dd/yyyy", DataSourceTypeEnum.hive.getType()),
    ORACLE_YYYYMMDD00("yyyymmdd", "YYYYMMDD", "oracle"),
    ORACLE_YYYYMMDD01("yyyy-mm-dd", "YYYY-MM-DD", "oracle"),
    ORACLE_YYYYMMDD02("yyyy/mm/dd", "YYYY/MM/DD", "oracle"),
    ORACLE_DDMMYYYY00("ddmmyyyy", "DDMMYYYY", "oracle"),
    ORACLE_DDMMYYYY01("dd-mm-yyyy", "DD-MM-YYYY", "oracle"),
    ORACLE_DDMMYYYY02("dd/mm/yyyy", "DD/MM/YYYY", "oracle"),
    ORACLE_MMDDYYYY00("mmddyyyy", "MMDDYYYY", "oracle"),
    ORACLE_MMDDYYYY01("mm-dd-yyyy", "MM-DD-YYYY", "oracle"),
    ORACLE_MMDDYYYY02("mm/dd/yyyy", "MM/DD/YYYY", "oracle"),

    STARROCKS_YYYYMMDD00("yyyymmdd", "%Y%m%d", "StarRocks"),
    STARROCKS_YYYYMMDD01("yyyy-mm-dd", "%Y-%m-%d", "StarRocks"),
    STARROCKS_YYYYMMDD02("yyyy/mm/dd", "%Y/%m/%d", "StarRocks"),
    STARROCKS_DDMMYYYY00("ddmmyyyy", "%d%m%Y", "StarRocks"),
    STARROCKS_DDMMYYYY01("dd-mm-yyyy", "%d-%m-%Y", "StarRocks"),
    STARROCKS_DDMMYYYY02("dd/mm/yyyy", "%d/%m/%Y", "StarRocks"),
    STARROCKS_MMDDYYYY00("mmddyyyy", "%m%d%Y", "StarRocks"),
    STARROCKS_MMDDYYYY01("mm-dd-yyyy", "%m-%d-%Y", "StarRocks"),
    STARROCKS_MMDDYYYY02("mm/dd/yyyy", "%m/%d/%Y", "StarRocks");

    /**
     * Lower-case pattern as supplied by the caller; the same nine keys repeat for every database
     * type.
     */
    private final String key;
    private final String value;
    /**
     * Compared case-sensitively, so a lookup must pass "StarRocks" exactly, not "starrocks".
     */
    private final String dbType;

    FastbootEnum(String key, String value, String dbType) {
        this.key = key;
        this.value = value;
        this.dbType = dbType;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDbType() {
        return dbType;
    }

    /**
     * Linear scan over values() with exact, case-sensitive equality; for example ("dd-mm-yyyy",
     * "oracle") returns "DD-MM-YYYY" and ("yyyy/mm/dd", "mysql") returns "%Y/%m/%d". A null key
     * throws NullPointerException, while a null dbType throws only once a key has matched.
     */
    public static String getValueByKey(String key, String dbType) {
        for (FastbootEnum fastbootEnum : values()) {
            if (key.equals(fastbootEnum.key) && dbType.equals(fastbootEnum.dbType)) {
                return fastbootEnum.getValue();
            }
        }
        // No constant pairs this key with this database type, so callers must handle null.
        return null;
    }
}
