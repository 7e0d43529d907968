/*
 * Shared lookup tables that translate numeric codes into operator names, database names and field
 * type names for SQL building. DIMENSION_TYPE and QUOTA_TYPE sort field type codes into two
 * groups, and FIELD_TYPE_MAP names each code. The static block inverts FIELD_TYPE_MAP into
 * FIELD_TYPE_REVERSE_MAP once the class is initialised.
 */
package com.drarenor.dcc.model.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLConstants {

    public static final List<Integer> DIMENSION_TYPE = new ArrayList<Integer>() {{
        //文本
        add(0);
        //日期
        add(1);
        // 第三方用户
        add(5);
        // 时间戳
        add(7);
    }};

    public static final List<Integer> QUOTA_TYPE = new ArrayList<Integer>() {{
        //数值
        add(2);
        //浮点
        add(3);
        //布尔
        add(4);
    }};

    public static final String SQL_TEMPLATE = "sql/sqltemplate.stg";

    /**
     * Keys are decimal strings "0" to "17", not integers, so a lookup needs the code as text.
     */
    public static final Map<String, String> OPERATOR_MAP = new HashMap<String, String>() {{
        put("0", "eq");
        put("1", "not_eq");
        put("2", "like");
        put("3", "not_like");
        put("4", "in");
        put("5", "not_in");
        put("6", "ge");
        put("7", "le");
        put("8", "gt");
        put("9", "lt");
        put("10", "between");
        put("11", "not_between");
        put("12", "null");
        put("13", "not_null");
        put("14", "start_like");
        put("15", "end_like");
        put("16", "not_start_like");
        put("17", "not_end_like");
    }};

    /**
     * Several names here ("mysql", "oracle", "impala", "StarRocks") match the dbType strings used
     * in FastbootEnum, including their case.
     */
    public static final Map<String, String> DB_MAP = new HashMap<String, String>() {{
        put("0", "mysql");
        put("1", "PostgreSQL");
        put("2", "hive");
        put("3", "spark");
        put("4", "clickhouse");
        put("5", "oracle");
        put("6", "sqlServer");
        put("7", "db2");
        put("8", "impala");
        put("9", "es");
        put("10", "StarRocks");
        put("11", "greenplum");
        put("12", "kafka");
        put("13", "dm");
    }};

    public static final Map<Integer, String> FIELD_TYPE_MAP = new HashMap<Integer, String>() {{
        put(0, "STRING");
        put(1, "DATETIME");
        put(2, "NUMBER");
        put(3, "FLOAT");
        put(4, "BOOLEAN");
        put(7, "DATETIME");                     // 时间戳
        put(8, "DECIMAL");                      // 高精度小数
    }};

    /**
     * Must be declared after FIELD_TYPE_MAP and before the static block, because static
     * initialisers run in text order and the block reads and fills both maps.
     */
    public static final Map<String, Integer> FIELD_TYPE_REVERSE_MAP = new HashMap<>();
    static {
        // Codes 1 and 7 both map to "DATETIME", so only one of them survives under that key:
        // whichever the key-set iteration visits last.
        FIELD_TYPE_MAP.keySet().forEach( key -> {
            FIELD_TYPE_REVERSE_MAP.put(FIELD_TYPE_MAP.get(key), key);
        });
    }

    /**
     * Filled via String.format, e.g. with "id" it yields "${id}".
     */
    public static final String PARAM_PLACEHOLDER = "${%s}";

    /**
     * Takes the parameter name twice; for "date" it yields "date_start#date_end".
     */
    public static final String PARAM_BETWEEN_PLACEHOLDER = "%s_start#%s_end";
}
