/*
 * Shared constant values for building and running queries: filter operator keywords, map keys for
 * generated SQL parts, the column labels used in JDBC DatabaseMetaData result sets, integer field
 * type codes, separators for table and field names, and per-data-source lists of keywords and
 * disabled functions. Fields in an interface are implicitly public, static and final, so any class
 * can read them without an instance.
 */
package com.drarenor.dcc.core.constant;

import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface Constants {
    
    /**
     * The lazy quantifier stops at the first closing bracket, so "[a]+[b]" yields the two groups a
     * and b rather than one group "a]+[b".
     */
    String COMPUTED_COLUMN_FIELD_REGEX = "\\[(.*?)\\]";
    //是否空
    String NOT_NULL = "not_null";
    String NULL= "null";
    //是否空集合
    String NOT_EMPTY = "not_empty";
    String EMPTY = "empty";
    //是否属于某个列表
    String NOT_IN = "not_in";
    String IN = "in";
    //是否包含
    String LIKE = "like";
    String BETWEEN = "between";

    String SELECT_SQL  ="selectSQL";
    String TOTAL_SQL  ="totalSQL";

    String COLUMN_NAME ="COLUMN_NAME";
    String COLUMN_SIZE ="COLUMN_SIZE";
    String TABLE_NAME ="TABLE_NAME";
    String TABLE_SCHEM ="TABLE_SCHEM";
    String TABLE_CAT ="TABLE_CAT";
    String DECIMAL_DIGITS ="DECIMAL_DIGITS";
    String FKTABLE_NAME ="FKTABLE_NAME";
    String FKCOLUMN_NAME ="FKCOLUMN_NAME";
    String PKTABLE_NAME ="PKTABLE_NAME";
    String PKCOLUMN_NAME ="PKCOLUMN_NAME";
    String REMARKS  = "REMARKS";
    String TYPE_NAME  = "TYPE_NAME";
    String LONG  = "LONG";

    String ADD = "add";

    String DISTINCT = "DISTINCT";

    String AVG = "avg";

    /*数据类型*/
    /**
     *双引号,单引号
     */
    Integer FIELD_TYPE_STRING = 0;
    /**
     *日期
     */
    Integer FIELD_TYPE_TIME = 1;
    /**
     *数值无小数点
     */
    Integer FIELD_TYPE_INT = 2;
    /**
     *数值带小数点
     */
    Integer FIELD_TYPE_FLOAT = 3;
    /**
     *布尔
     */
    Integer FIELD_TYPE_BOOL = 4;
    /**
     * 图片等二进制
     */
    Integer FIELD_TYPE_BINARY = 6;

    /**
     * 日期 日期时间
     */
    Integer FIELD_TYPE_DATE = 7;

    /*decimal*/
    Integer FIELD_TYPE_DECIMAL = 8;
    /*数据类型结束*/
    /*表与表描述之间的字符*/
    String TABLE_FIELD_JOIN="__";
    /**
     * The dot is escaped because this value is used as a regular expression; a bare "." would
     * match any character.
     */
    String TABLE_FIELD_JOIN_POINT="\\.";

    //sql查询结构中",count"这个字段的别名
    String FIELD_CUSTOM_MEASURE = "sys_count";
    String TENANTSID = "tenantsid";
    //自定义查询方案 表名之间的间隔符
    String TABLE_UNIQUE_SIGN = "~FK~";
    //动态加载字段alias需特殊处理的数据源列表
    List<String> ALIAS_DS_LIST = Lists.newArrayList(DataSourceTypeEnum.sqlServer.name(), DataSourceTypeEnum.oracle.name());
    //following original list for alias_ds_list
    List<String> ORIGINAL_DS_LIST = Lists.newArrayList(DataSourceTypeEnum.sqlServer.name(), DataSourceTypeEnum.oracle.name(), DataSourceTypeEnum.hive.name());
    /*dms model table rel type*/
    Integer DETAIL_GROUND=2;
    /**
     * The field is final but the map and its lists can still be changed. Keys come from getType()
     * while the two lists above hold name(), so lookups must use the matching form.
     */
    Map<String, List<String>> dsKeywordMap = new HashMap<String, List<String>>() {
            {put(DataSourceTypeEnum.sqlServer.getType(), Lists.newArrayList("close"));}
    };
    /**
     * The double-brace initializer creates an anonymous HashMap subclass holding one entry, which
     * maps the impala type to group_concat.
     */
    Map<String, List<String>> dsDisableFunctionMap = new HashMap<String, List<String>>() {
        {put(DataSourceTypeEnum.impala.getType(), Lists.newArrayList("group_concat"));}
    };
    String KEY_WORD_PREFIX= "keywordPrefix";
    String EXPRESSION = "expression";
    String FIELDS = "fields";
    String GEN_SQL = "playgroundQuerySql";
    String GROUPS = "groups";
    String AGGREGATORS = "aggregators";
    String SELECTS = "selects";
    String HAVING = "havings";
    String IS_GROUP = "isGroup";
    String IS_DISTINCT = "isDistinct";
    String FILTERS = "filters";
    String TABLE = "table";
    String ORDERS = "orders";
    String IS_GROUP_ALIAS = "isGroupUseAlias";
    String IS_GROUP_ORIGINAL = "isGroupUseOriginal";


}
