/*
 * Builds SQL text for playground queries, leaving dialect details to subclasses.
 * getPlaygroundQuerySQL turns a PlaygroundQueryDTO into a map with a "selectSQL" entry and, when
 * paging is enabled, a "totalSQL" count query; each statement is rendered by
 * createPlaygroundQuerySQL through the StringTemplate group sql/sqltemplate.stg. Abstract hooks
 * such as keywordPrefix, getWhereValueFmt, createQuerySqlWithLimit and getEscapeCharsFunction
 * supply each database's quoting, value formatting, limit syntax and escaping. Filter trees are
 * walked recursively: getFilterFields collects the field keys a tree uses, and
 * getCustomFilterWhere joins leaf terms from getCustomFilterWhereTerm, which validates right
 * values and hands rendering to a WhereFieldTypeService chosen by right type. Fixed-value
 * condition lists are expanded by transCustomFixedList and handlerFixedSql through $$...$$ and
 * $key$ placeholders.
 */
package com.drarenor.dcc.core.provider;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.Aggregator;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundPage;
import com.drarenor.dcc.core.entity.query.PlaygroundParamsField;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.exception.ValidationException;
import com.drarenor.dcc.core.service.EscapeQueryCharsFunction;
import com.drarenor.dcc.core.service.WhereFieldTypeService;
import com.drarenor.dcc.core.util.FactoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public abstract class QueryProvider {

  private static final Logger log = LoggerFactory.getLogger(QueryProvider.class);

  /**
   * Wraps an expression in parentheses, e.g. String.format(BRACKETS, "a OR b") gives "(a OR b)".
   */
  public static final String BRACKETS = "(%s)";

  /**
   * Format applied with String.format to an already escaped non-numeric value in handlerFixedSql,
   * and passed to the where-field services for the in and default operators.
   */
  public abstract String getWhereValueFmt();

  /**
   * Quoted and bare value formats: String.format gives 'abc' for the first and 42 for the second.
   */
  public static final String WHERE_VALUE_VALUE = "'%s'";
  public static final String WHERE_NUMBER_VALUE_VALUE = "%s";

  /**
   * 适配不同数据库实现，增加关键词前缀
   */
  public abstract String keywordPrefix();

  /**
   * 解析字段类型
   */
  public abstract Integer transFieldType(String fieldType);

  /**
   * 判断排序方式是否合法
   */
  public static boolean joinSort(String sort) {
    // Case-insensitive, so "ASC" passes; a null sort matches none of the three words and returns
    // false.
    return StringUtils.equalsIgnoreCase(sort, "asc")
        || StringUtils.equalsIgnoreCase(sort, "desc")
        || StringUtils.equalsIgnoreCase(sort, "custom");
  }

  /**
   * 整单分页时，根据以子查询拼接后的表对象生成最终查询SQL
   *
   * @param queryDTO querySQL的入参
   * @param sqlObj （子查询）
   * @return 最终执行的SQL
   */
  protected String handleAfterQuerySql(PlaygroundQueryDTO queryDTO, SQLObj sqlObj) {
    // 最终查询需求的SQL
    String sql = createPlaygroundQuerySQL(sqlObj, queryDTO);
    // The method is protected and non-final, so a subclass may post-process the whole-order paging
    // SQL here; this version only renders and logs it.
    log.debug("playground生成sql:\n{}", sql);
    return sql;
  }

  /**
   * 查询sql构造
   *
   * @param queryDTO 数据模型
   * @return 适用于该数据库域查询sql
   */
  public Map<String, String> getPlaygroundQuerySQL(PlaygroundQueryDTO queryDTO) {
    // "selectSQL" is always put; "totalSQL" only when paging is enabled, which the page-type 1
    // branch implies because it also requires isEnable().
    Map<String, String> sqlMap = new HashMap<>();

    // The raw join clause from the DTO becomes the table of the rendered query; both the plain
    // branch and the count query use it unchanged.
    SQLObj tableObj = SQLObj.builder()
        .tableName(queryDTO.getTableSqlJoin()).build();

    // page is dereferenced without a null check, so every DTO passed here must carry one.
    PlaygroundPage page = queryDTO.getPage();
    // 分页类型1：整单分页
    if (page.isEnable() && Objects.equals(page.getPageType(), 1)) {
      // 整单上的分页需要这样处理，类型1为主实体
      Optional<ModelTable> first = queryDTO.getDataModel().getTables().stream()
          .filter(table -> Objects.equals(table.getType(), ModelEnum.TABLE_ONE.getValue()))
          .findFirst();

      // A model table whose type equals ModelEnum.TABLE_ONE is required; without one Asserts.fail
      // is called before first.get().
      if (!first.isPresent()) {
        Asserts.fail("整单分页不支持模型中无主实体");
      }
      ModelTable mainTable = first.get();
      String keywordPrefix = keywordPrefix();
      // Keeps only fields whose primaryKey is 1 and qualifies each with the table path, e.g.
      // prefix "`", path "orders", code "id" gives "`orders`.id" with alias "id"; the same text is
      // the group expression, so the count query can group on it.
      List<SQLObj> mainTableFields = mainTable.getFields().stream()
          .filter(s -> Objects.equals(s.getPrimaryKey(), 1))
          .map(s -> {
            // `{table.path}`.{field.code}
            String originField = String
                .format("%s%s%s.%s", keywordPrefix, mainTable.getPath(), keywordPrefix,
                    s.getCode());
            return SQLObj.builder().fieldName(originField).fieldAlias(s.getCode())
                .fieldGroup(originField).build();
          }).collect(Collectors.toList());
      // 设置主键index
      for (int i = 0; i < mainTableFields.size(); i++) {
        // Indexes are 1-based in primary-key order, so with keys id and line_no they get 1 and 2.
        mainTableFields.get(i).setFieldIndex(i + 1);
      }
      // 只查这些字段
      ArrayList<SQLObj> xFields = new ArrayList<>(mainTableFields);

      // 补充排序
      List<SQLObj> tempOrders = new ArrayList<>(queryDTO.getOrders().size());
      for (int i = 0; i < queryDTO.getOrders().size(); i++) {
        // The inner query sorts by the order field when present, otherwise by the caller's alias.
        SQLObj order = queryDTO.getOrders().get(i);
        SQLObj temp = SQLObj.builder()
            .orderAlias(StringUtils.isBlank(order.getOrderField()) ? order.getOrderAlias()
                : order.getOrderField())
            .orderDirection(order.getOrderDirection())
            .build();
        tempOrders.add(temp);

        // 排序字段存在且别名不为"1"时，以别名补充到查询字段中
        if (StringUtils.isNotBlank(order.getOrderField()) && !"1".equals(order.getOrderAlias())) {
          // The sort column joins the selected columns under alias "order" plus its position, e.g.
          // the second order becomes "order1", so the DISTINCT inner query selects every column it
          // orders by; alias "1" or a blank field keeps it out of the select list.
          temp.setFieldName(order.getOrderField());
          temp.setFieldAlias("order" + i);
          // 补充近xFields
          xFields.add(temp);
        }
      }
      // 子sql，最里层的sql，只查主键及排序字段并去重
      PlaygroundQueryDTO clone = PlaygroundQueryDTO.builder()
          .xFields(xFields)
          .distinct(true)
          // 保留原有过滤条件，分页在子sql中进行
          .wheres(queryDTO.getWheres())
          .orders(tempOrders)
          .build();

      // The inner query selects only DISTINCT primary keys and sort columns, with the caller's
      // wheres and orders but no measures, groups or havings.
      String tmpSql = createPlaygroundQuerySQL(tableObj, clone);

      // The limit is applied to the distinct main-entity keys rather than to joined rows, so one
      // page always holds whole entities even when joined tables repeat them.
      String tmpSqlWithLimit = createQuerySqlWithLimit(tmpSql, page.isEnable(), page.getPageNo(),
          page.getPageSize());

      // 需要改table_sql_join的JOIN前面
      String tableSqlJoin = queryDTO.getTableSqlJoin();
      // Cuts six characters before the first "JOIN", or at the end when there is none. Trace: "`a`
      // AS t0 LEFT JOIN `b` AS t1 ON ..." has "JOIN" at index 15, so the cut is at 9, giving "`a`
      // AS t0" and " LEFT JOIN `b` AS t1 ON ...".
      int splitIndex = tableSqlJoin.indexOf("JOIN") != -1 ? tableSqlJoin.indexOf("JOIN") - 6
          : tableSqlJoin.length();
      String splitStrOne = tableSqlJoin.substring(0, splitIndex);
      String splitStrTwo = tableSqlJoin.substring(splitIndex);

      // splitTable[1] is read below as the main table alias: "`a` AS t0" splits into "`a`" and
      // "t0"; when isOracle() is set the split is on whitespace, so "`a` t0" gives the same pair.
      String[] splitTable = splitStrOne.split("\\s+AS\\s+");
      // oracle的特殊处理
      if (queryDTO.isOracle()) {
        splitTable = splitStrOne.split("\\s+");
      }
      StringBuilder sb = new StringBuilder();
      // tmp.id=sf.id and
      for (int i = 0; i < mainTableFields.size(); i++) {
        SQLObj mainTableField = mainTableFields.get(i);
        // Builds one equality per primary key, e.g. "tmp.`id` = t0.id", joined with " and ", so
        // the limited key set filters the main table.
        sb.append(
            String.format("tmp.%s%s%s = %s.%s", keywordPrefix, mainTableField.getFieldAlias(),
                keywordPrefix, splitTable[1].trim(), mainTableField.getFieldAlias()));
        if (i != mainTableFields.size() - 1) {
          sb.append(" and ");
        }
      }
      // sql的table_sql_join这次取代的是原有的from
      String secondSqlJoin = "(".concat(tmpSqlWithLimit).concat(") tmp JOIN ")
          .concat(splitStrOne).concat(" on ").concat(sb.toString());

      // The remainder after the cut is appended only when longer than one character, producing
      // e.g. "(<limited inner SQL>) tmp JOIN `a` AS t0 on tmp.`id` = t0.id LEFT JOIN `b` ...".
      if (splitStrTwo.length() > 1) {
        secondSqlJoin = secondSqlJoin.concat(" ").concat(splitStrTwo);
      }

      // The composite becomes the table of the outer query, which keeps the caller's full DTO
      // (selects, groups, orders) and is not limited again.
      SQLObj secondTableObj = SQLObj.builder().tableName(secondSqlJoin).build();

      // 最终查询需求的SQL
      String sql = handleAfterQuerySql(queryDTO, secondTableObj);
      sqlMap.put("selectSQL", sql);

      // 计算总数：showType为2时去重，否则沿用原查询的去重设置
      PlaygroundQueryDTO totalQuery = PlaygroundQueryDTO.builder()
          .distinct(queryDTO.getShowType() == 2 ? true : queryDTO.isDistinct())
          // 这里的xFields对于查询总数的查询只需要主键字段即可
          .xFields(mainTableFields)
          // 查询总数时按主键分组
          .groupFlag(true)
          .wheres(queryDTO.getWheres())
          .useGroupUseAlias(queryDTO.isUseGroupUseAlias())
          .useGroupUseOriginal(queryDTO.isUseGroupUseOriginal())
          .build();

      String totalCountSql = createPlaygroundQuerySQL(tableObj, totalQuery);
      // getTotalCount wraps the grouped query so the returned SQL yields one row holding the
      // entity count.
      sqlMap.put("totalSQL", getTotalCount(totalCountSql));

    } else {
      // 最终查询需求的SQL
      String sql = createPlaygroundQuerySQL(tableObj, queryDTO);
      log.debug("playground生成sql:\n{}", sql);
      // Outside whole-order paging the limit is applied directly to the full query, so a page
      // counts result rows, not entities.
      sqlMap.put("selectSQL",
          createQuerySqlWithLimit(sql, page.isEnable(), page.getPageNo(), page.getPageSize()));

      // 计算总数，查选中的 distinct、selectField，在进行group by夹总字段
      // 分页的时候需要两条sql
      if (page.isEnable()) {
        // The count copy keeps selects, groups, wheres and havings, which decide the row count,
        // and drops orders and page.
        PlaygroundQueryDTO clone = PlaygroundQueryDTO.builder()
            .distinct(queryDTO.isDistinct())
            .xFields(queryDTO.getXFields())
            .yFields(queryDTO.getYFields())
            .groupFlag(queryDTO.isGroupFlag())
            .wheres(queryDTO.getWheres())
            .yWheres(queryDTO.getYWheres())
            .useGroupUseAlias(queryDTO.isUseGroupUseAlias())
            .useGroupUseOriginal(queryDTO.isUseGroupUseOriginal())
            .build();
        String totalCountSql = createPlaygroundQuerySQL(tableObj, clone);
        sqlMap.put("totalSQL", getTotalCount(totalCountSql));
      }
    }

    return sqlMap;
  }


  protected String createPlaygroundQuerySQL(SQLObj tableObj,
      PlaygroundQueryDTO queryDTO) {
    // The group file is loaded on every call, and its playgroundQuerySql template must accept each
    // attribute added below.
    STGroup stg = new STGroupFile("sql/sqltemplate.stg");
    ST st_sql = stg.getInstanceOf("playgroundQuerySql");

    List<SQLObj> selectFields = new ArrayList<>();

    if (CollectionUtils.isNotEmpty(queryDTO.getXFields())) {
      // GROUP BY candidates are x fields with a non-blank group expression that are not flagged
      // fieldDefaultValue, so default-valued constant columns stay in SELECT but out of GROUP BY.
      List<SQLObj> groups = queryDTO.getXFields().stream()
          .filter(f -> StringUtils.isNotBlank(f.getFieldGroup()) && !f.isFieldDefaultValue())
          .collect(Collectors.toList());
      st_sql.add("groups", groups);
      // Select order is all x fields first, then all y fields.
      selectFields.addAll(queryDTO.getXFields());
    }

    if (CollectionUtils.isNotEmpty(queryDTO.getYFields())) {
      st_sql.add("aggregators", queryDTO.getYFields());
      selectFields.addAll(queryDTO.getYFields());
    }

    // List attributes are added only when non-empty, so the template sees them as absent; isGroup
    // and isDistinct are always set.
    if (CollectionUtils.isNotEmpty(selectFields)) {
      st_sql.add("selects", selectFields);
    }

    if (CollectionUtils.isNotEmpty(queryDTO.getYWheres())) {
      st_sql.add("havings", queryDTO.getYWheres());
    }
    st_sql.add("isGroup", queryDTO.isGroupFlag());
    st_sql.add("isDistinct", queryDTO.isDistinct());

    if (CollectionUtils.isNotEmpty(queryDTO.getWheres())) {
      st_sql.add("filters", queryDTO.getWheres());
    }

    // A null table is allowed and simply leaves the table attribute unset.
    if (null != tableObj) {
      st_sql.add("table", tableObj);
    }

    if (!CollectionUtils.isEmpty(queryDTO.getOrders())) {
      st_sql.add("orders", queryDTO.getOrders());
    }
    if (queryDTO.isUseGroupUseAlias()) {
      st_sql.add("isGroupUseAlias", true);
    }

    if (queryDTO.isUseGroupUseOriginal()) {
      st_sql.add("isGroupUseOriginal", true);
    }

    return st_sql.render();
  }


  /**
   * customFixedList value = $name$
   */
  public String transCustomFixedList(List<String> fieldList,
      List<Map<String, String>> fixedConditions,
      Map<String, Integer> fieldTypeMap) {
    // An empty field list returns null. Trace for ["t__a","t__b"]: conditions become "t.a = $t__a$
    // and t.b = $t__b$ and ", the last "and " is cut, and the template gives "($$(t.a = $t__a$ and
    // t.b = $t__b$ )$$)".
    if (fieldList.isEmpty()) {
      return null;
    }
    String template = "($$(%s)$$)";
    String conditionFmt = "%s = $%s$ and ";
    StringBuffer sb = new StringBuffer();
    fieldList.forEach(item -> sb.append(String.format(conditionFmt, item.replace("__", "."), item)));
    String res = String.format(template, sb.substring(0, sb.lastIndexOf("and ")));
    return handlerFixedSql(res, fixedConditions, fieldTypeMap);
  }

  public String handlerFixedSql(String sql, List<Map<String, String>> fixedConditions,
      Map<String, Integer> fieldTypeMap) {
    // The reluctant pattern takes only the first $$...$$ segment; with no match or an empty one
    // the SQL is returned unchanged.
    String reg = "\\$\\$(.*?)\\$\\$";
    Pattern pattern = Pattern.compile(reg);
    Matcher matcher = pattern.matcher(sql);
    String value = "";
    if (matcher.find()) {
      value = matcher.group(1);
    }
    if (StringUtils.isEmpty(value)) {
      return sql;
    }
    // customFixedList value中$过滤
    String symbol = UUID.randomUUID().toString();

    StringBuffer sb = new StringBuffer();
    // Each map in fixedConditions yields one parenthesized AND group over its own copy of the
    // segment, and the groups are joined with " or ".
    for (int i = 0; i < fixedConditions.size(); i++) {
      String conditionSql = value;
      Map<String, String> item = fixedConditions.get(i);
      Set<String> keys = item.keySet();
      for (String key : keys) {
        String val = item.get(key);
        if (StringUtils.isBlank(val)) {
          val = "";
        }
        // A random UUID stands in for every "$" in a value, so a value cannot form or hit a $key$
        // placeholder; a UUID holds only hex digits and hyphens, so the final replaceAll matches
        // it literally and restores the "$".
        val = val.replaceAll("\\$", symbol);
        String replaceValue = "";
        Integer fieldType = fieldTypeMap.get(key);
        // Types other than int, float and bool, including a key missing from fieldTypeMap, get the
        // quoted value format; those three are inserted bare. Both paths escape the value first.
        if (!Objects.equals(fieldType, Constants.FIELD_TYPE_INT) && !Objects
            .equals(fieldType, Constants.FIELD_TYPE_FLOAT) && !Objects
            .equals(fieldType, Constants.FIELD_TYPE_BOOL)) {
          replaceValue = String.format(getWhereValueFmt(), getEscapeCharsFunction().escapeChars(val));
        } else {
          replaceValue = String.format("%s", getEscapeCharsFunction().escapeChars(val));
        }
        conditionSql = conditionSql.replace("$" + key + "$", replaceValue);
      }
      StringBuffer subSb = new StringBuffer();
      subSb.append("(");
      // Strips the segment's outer parentheses and splits on " and "; a part still holding "$"
      // names a key absent from this map and is dropped. Trace: map {t__a: "x"} keeps "t.a = 'x'"
      // (with a quoting format), drops "t.b = $t__b$ " and yields "(t.a = 'x')".
      String[] itemArray = conditionSql.substring(1, conditionSql.length() - 1).split(" and ");
      List<String> resList = new ArrayList<>();
      for (int j = 0; j < itemArray.length; j++) {
        if (itemArray[j].indexOf("$") == -1) {
          resList.add(itemArray[j]);
        }
      }
      resList.forEach(itemSql -> subSb.append(itemSql).append(" and "));
      String concat = subSb.substring(0, subSb.lastIndexOf(" and ")).concat(")");
      sb.append(concat).append(" or ");
    }
    // Cuts the trailing "or ", so two maps give e.g. "(t.a = 'x') or (t.a = 'y') ", which replaces
    // the whole $$...$$ segment.
    String res = sb.substring(0, sb.lastIndexOf("or "));
    sql = sql.replace("$$" + value + "$$", res).replaceAll(symbol, "\\$");
    return sql;
  }


  public String getTotalCount(String sql) {
    // The inner query becomes a derived table aliased COUNT_TEMP, and the single result column is
    // named count.
    return "SELECT COUNT(*) AS count from (" + sql + ") COUNT_TEMP";
  }


  /**
   * 日期字段处理， 精度转换，由各个数据源SQL转换方法实现；
   * <p>
   * Mysql 配置精度转换
   *
   * @param granularity 日期字段精度
   * @param originField 日期字段名称
   */
  public String transDateFormat(DateGranularityEnum granularity, String originField) {
    String split = "-";
    // A null granularity gets the full timestamp pattern with fractional seconds, while the NULL
    // constant returns null. Q returns a bare "%s" and y_Q a CONCAT expression with two "%s" slots
    // rather than a date pattern.
    if (granularity == null) {
      return "%Y-%m-%d %H:%i:%S.%f";
    }
    switch (granularity) {
      case NULL:
        return null;
      case y:
        return "%Y";
      case Q:
        return "%s";
      case M:
        return "%m";
      case W:
        return "%u";
      case d:
        return "%d";
      case H:
        return "%H";
      case y_Q:
        return "CONCAT(%s,'" + split + "Q',%s)";
      case y_M:
        return "%Y" + split + "%m";
      case y_W:
        return "%Y" + split + "%u";
      case y_M_d:
        return "%Y" + split + "%m" + split + "%d";
      case H_m_s:
        return "%H:%i:%S";
      case y_M_d_H:
        return "%Y" + split + "%m" + split + "%d %H";
      case y_M_d_H_m:
        return "%Y" + split + "%m" + split + "%d %H:%i";
      case y_M_d_H_m_s:
        return "%Y" + split + "%m" + split + "%d %H:%i:%S";
      default:
        return "%Y-%m-%d %H:%i:%S.%f";
    }
  }

  /**
   * 筛选条件转换
   */
  public static String transFilterTerm(String term) {
    // Operator tokens are padded with spaces. The like variants share LIKE or NOT LIKE, leaving
    // the pattern to the like service; empty and not_empty reuse = and <> and are paired with ''
    // in getCustomFilterWhereTerm. Unknown names give an empty string, and a null term throws from
    // the switch.
    switch (term) {
      case "eq":
        return " = ";
      case "not_eq":
        return " <> ";
      case "lt":
        return " < ";
      case "le":
        return " <= ";
      case "gt":
        return " > ";
      case "ge":
        return " >= ";
      case "in":
        return " IN ";
      case "not_in":
        return " NOT IN ";
      case "like":
      case "start_like":
      case "end_like":
        return " LIKE ";
      case "not_like":
      case "not_start_like":
      case "not_end_like":
        return " NOT LIKE ";
      case "null":
        return " IS NULL ";
      case "not_null":
        return " IS NOT NULL ";
      case "empty":
        return " = ";
      case "not_empty":
        return " <> ";
      case "between":
        return " BETWEEN ";
      case "not_between":
        return " NOT BETWEEN ";
      default:
        return StringUtils.EMPTY;
    }
  }

  /**
   * 判断逻辑关系词
   */
  public static String getLogic(String logic) {
    // Matching is case-sensitive: only lowercase "or" yields OR, while null, "OR" or any other
    // value yields AND.
    if (logic != null) {
      switch (logic) {
        case "and":
          return "AND";
        case "or":
          return "OR";
      }
    }
    return "AND";
  }


  /**
   * Called in both paging paths with the page's enable flag, number and size; the enable flag is
   * passed through so the dialect decides what a disabled page returns.
   */
  public abstract String createQuerySqlWithLimit(String sql, boolean enable,
      Integer page, Integer pageSize);

  /**
   * 得到维度的详细查询SQL
   *
   * @param dimensionField 维度字段
   * @return 维度字段SQL
   */
  public abstract SQLObj getDimensionField(PlaygroundDimensionField dimensionField, String originField,
      String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy);

  /**
   * 得到度量的详细查询SQL
   *
   * @param measureField 度量字段
   * @return 度量字段SQL
   */
  public abstract SQLObj getMeasureFields(PlaygroundMeasureField measureField, String originField,
      String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField);

  /**
   * 得到度量后的SQL
   *
   * @param measureField 度量字段
   * @return 度量字段SQL
   */
  public abstract String getMeasureWheres(PlaygroundMeasureField measureField, String originField,
      String fieldAlias);

  /**
   * 得到筛选重要字段
   *
   * @param filter         条件
   * @param filterFieldMap 字段存储容器
   * @return 返回所有有效字段
   */
  public Map<String, PlaygroundBaseField> getFilterFields(PlaygroundFilter filter,
      Map<String, PlaygroundBaseField> filterFieldMap) {
    // A node with no children and a non-blank left value counts as a leaf: its left value is
    // recorded, and with right type "field" each "#"-separated right value too. Otherwise each
    // child is visited in turn. Keys map to null, and repeated keys collapse into one entry.
    if (filterFieldMap == null) {
      filterFieldMap = new HashMap<>();
    }

    if (filter == null) {
      return filterFieldMap;
    }

    List<PlaygroundFilter> children = filter.getChildren();
    if (
        CollectionUtils.isEmpty(children)
            &&
            StringUtils.isNotBlank(filter.getLeftValue())
    ) {
      // 得到筛选所有的左侧重要字段
      filterFieldMap.put(filter.getLeftValue(), null);
      if ("field".equals(filter.getRightType())) {
        // 得到筛选所有条件右内置变量重要字段
        for (String split : filter.getRightValue().split("#")) {
          filterFieldMap.put(split, null);
        }
      }
    } else {
      // 递归方式获取筛选所有关系条件重要字段
      for (PlaygroundFilter queryFilter : children) {
        getFilterFields(queryFilter, filterFieldMap);
      }
    }
    return filterFieldMap;
  }

  /**
   * 自定义条件sql语句
   */
  public String getCustomFilterWhere(PlaygroundFilter filter,
      Map<String, PlaygroundBaseField> fieldDataTypeMap, List<PlaygroundParamsField> paramConditions,
      Map<String, String> params) {
    // Leaves become terms; child results that are null are dropped and the rest joined with the
    // node's logic inside parentheses. Children "a = 1", null and "b > 2" with "or" give "(a = 1
    // OR b > 2)"; if all are null the result is null, so the parent drops the branch too.
    if (filter == null) {
      return null;
    }
    String logical = filter.getLogical();
    List<PlaygroundFilter> children = filter.getChildren();
    if (CollectionUtils.isEmpty(children)) {
      return getCustomFilterWhereTerm(filter, fieldDataTypeMap, paramConditions, params);
    }

    List<String> strList = new ArrayList<>();
    for (PlaygroundFilter queryFilter : children) {
      strList.add(getCustomFilterWhere(queryFilter, fieldDataTypeMap, paramConditions, params));
    }
    // 将条件全为null的条件筛除（如：参数条件均为null或空，那么该条件被筛除）
    strList = strList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    return !CollectionUtils.isEmpty(strList) ?
        "(" + String.join(" " + getLogic(logical) + " ", strList) + ")" : null;
  }

  /**
   * 自定义条件语句
   */
  public String getCustomFilterWhereTerm(PlaygroundFilter f,
      Map<String, PlaygroundBaseField> fieldMap, List<PlaygroundParamsField> paramConditions,
      Map<String, String> params) {
    // 左字段有效判断
    if (!fieldMap.containsKey(f.getLeftValue())) {
      return null;
    }
    // 左字段类型
    Integer dataType = fieldMap.get(f.getLeftValue()).getDataType();
    // 右变量类型
    String rightType = f.getRightType();
    // 右值
    String rightValue = f.getRightValue();
    // 请求参数中设置自定义查询参数的限制规则
    if ("param".equals(rightType)) {
      // 根据参数条件取出请求参数值，为空则抛掉该条件
      String paramValue = resolveParamValues(rightValue, paramConditions, params);
      // The right value names one or more request parameters joined by "#"; their resolved values,
      // joined by "#", replace it, and an empty result drops the condition.
      if (StringUtils.isEmpty(paramValue)) {
        return null;
      }
      // 将转换后的参数赋值给rightValue进行判断
      rightValue = paramValue;
      // The filter itself is mutated, so a later walk over the same tree sees the resolved value,
      // not the parameter names.
      f.setRightValue(rightValue);

      // A resolved value shaped ${...} bypasses the numeric and boolean checks.
      if ((rightValue.startsWith("${") && rightValue.endsWith("}"))) {
        // ${...} 形式的值在此无需校验
      } else {
        if (!rightValueVerifyValidity(dataType, rightValue, f.getOperator())) {
          log.warn(
              "条件中数值校验不合法(入参)，所以抛掉该条件, left_data_type:{}, right_value:{}, operator:{}",
              dataType, rightValue, f.getOperator());
          return null;
        }
      }

    }

    // 常量条件参数值有效判断： 存储数值类型 但是传入的值非数值类型，视为无效数据，返回null
    if ("const".equals(rightType) && !rightValueVerifyValidity(dataType, rightValue, f.getOperator())) {
      // Only const values and resolved param values are validated; other right types, such as
      // field, reach rendering unchecked.
      log.warn(
          "条件中数值校验不合法(常量)，所以抛掉该条件, left_data_type:{}, right_value:{}, operator:{}",
          dataType, rightValue, f.getOperator());
      return null;
    }

    // 条件转换
    String whereTerm = transFilterTerm(f.getOperator());
    String whereValue = ""; // 右可用值
    Boolean isDefault = false; // true = 默认策略
    // The service is chosen by right type (see getWhereFieldService), so const, param and field
    // values can render differently.
    WhereFieldTypeService whereFieldService = getWhereFieldService(rightType);
    //construct 调用构建条件
    if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(f.getOperator(), "null", "not_null")) {
      // null，not null：该条件的右值为空，即可构造出该条件的sql语句
      whereValue = "";
    } else if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(f.getOperator(), "empty", "not_empty")) {
      // 空值：该条件的右值有固定值：''
      whereValue = "''";
    } else if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(f.getOperator(), "in", "not_in")) {
      // 存储类型为：数值、字符串、布尔类型 ，支持 in/not_in 操作符
      whereValue = whereFieldService
          .in(rightValue, fieldMap, dataType, getWhereValueFmt(), getEscapeCharsFunction());

    } else if (StringUtils.containsIgnoreCase(f.getOperator(), "like")) {
      // like/not_like 相关操作符
      whereValue = whereFieldService.like(rightValue, f.getOperator(), getEscapeCharsFunction());
    } else if (StringUtils.containsIgnoreCase(f.getOperator(), "between")) {
      // between/not_between 相关操作符
      whereValue = whereFieldService.between(rightValue, fieldMap, dataType);
    } else {
      // Operators outside the listed families, such as eq, lt or ge, take the default path, and
      // isDefault tells the hook below which path ran.
      whereValue = whereFieldService.defaultOperator(rightValue, dataType, getWhereValueFmt(), getEscapeCharsFunction());
      isDefault = true;
    }

    // 方法钩子
    String tmpWhereValue = getDataBaseFilterWhereTerm(f, fieldMap, isDefault, whereValue);
    // A blank hook result keeps the service's value; a subclass override returning text replaces
    // it.
    whereValue = StringUtils.isBlank(tmpWhereValue) ? whereValue : tmpWhereValue;

    // 如果右字段可用，则替换value
    if (fieldMap.containsKey(whereValue)) {
      // When the rendered right value equals a known field key, as in a field-to-field comparison,
      // it is replaced by that field's SQL.
      whereValue = fieldMap.get(whereValue).getSql();
    }

    // The operator token already carries spaces, so left SQL "t.age", ge and a rendered "18" give
    // "t.age  >= 18" with two spaces.
    return fieldMap.get(f.getLeftValue()).getSql() + " " + whereTerm + whereValue;
  }

  protected String getDataBaseFilterWhereTerm(PlaygroundFilter f, Map<String,
      PlaygroundBaseField> fieldMap, Boolean isDefault, String whereValue) {
    // Default hook: the empty string tells getCustomFilterWhereTerm to keep the service's value.
    return StringUtils.EMPTY;
  }

  /**
   * null and not_null always pass. For int, float and decimal the value must be non-empty; in and
   * not_in split it on ",", the between operators on "#", and each part must parse as a double, so
   * "1,2,x" fails. Int fields therefore also accept "1.5". Bool values are lowercased and looked
   * up in getBooleanLegalValue; other types always pass.
   */
  private boolean rightValueVerifyValidity(Integer dataType, String rightValue, String operator) {
    // null 和 not_null 操作符下不用校验参数
    // 左字段类型中均可存储空值，所以不要过滤
    if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(operator, "null", "not_null")) {
      return true;
    }

    // 存储类型为：数值、字符串、布尔类型
    if (dataType == Constants.FIELD_TYPE_INT) {
      // 存储数值类型
      if (StringUtils.isEmpty(rightValue)) {
        return false; // 右值为空，需要过滤掉
      }

      // 将in/not_in 操作符下的值限制为 逗号分隔后的数值
      if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(operator, "in", "not_in")) {
        String[] splitArr = rightValue.split(",");
        // 判断每个值是否可转换为double
        for (String s : splitArr) {
          if (!canConvertToDouble(s)) {
            return false;
          }
        }
        return true;
      }

      // 将between/not_between 操作符下的值限制为 # 分隔后的数值
      if (StringUtils.containsIgnoreCase(operator, "between")) {
        String[] splitArr = rightValue.split("#");
        // 判断每个值是否可转换为double
        for (String s : splitArr) {
          if (!canConvertToDouble(s)) {
            return false;
          }
        }
        return true;
      }

      // 判断右值是否可转为double类型，不可转的则过滤掉
      return canConvertToDouble(rightValue);
    } else if (dataType == Constants.FIELD_TYPE_FLOAT || dataType == Constants.FIELD_TYPE_DECIMAL) {
      if (StringUtils.isEmpty(rightValue)) {
        return false; // 右值为空，需要过滤掉
      }

      // 将 in/not_in 操作符下的值限制为 逗号分隔后的数值
      if (com.drarenor.dcc.core.util.StringUtils.equalsAnyIgnoreCase(operator, "in", "not_in")) {
        String[] splitArr = rightValue.split(",");
        // 判断每个值是否可转换为double
        for (String s : splitArr) {
          if (!canConvertToDouble(s)) {
            return false;
          }
        }
        return true;
      }

      // 将between/not_between 操作符下的值限制为 # 分隔后的数值
      if (StringUtils.containsIgnoreCase(operator, "between")) {
        String[] splitArr = rightValue.split("#");
        // 判断每个值是否可转换为double
        for (String s : splitArr) {
          if (!canConvertToDouble(s)) {
            return false;
          }
        }
        return true;
      }

      // 判断右值是否可转为double类型，不可转的则过滤掉
      return canConvertToDouble(rightValue);

    } else if (dataType == Constants.FIELD_TYPE_BOOL) {
      // The lookup uses the lowercased value, so only lowercase entries in getBooleanLegalValue
      // can match.
      return getBooleanLegalValue().indexOf(rightValue.toLowerCase()) != -1;
    } else {
      /*
        其余存储类型不校验
       */
      return true;
    }
  }

  public abstract List<String> getBooleanLegalValue();

  private boolean canConvertToLong(String str) {
    if (str == null || str.trim().isEmpty()) {
      return false;
    }

    try {
      Long.parseLong(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Blank or null input is false before parsing. Double.parseDouble trims surrounding whitespace
   * and accepts forms such as "1e3", "NaN" and "1d", so these pass.
   */
  protected boolean canConvertToDouble(String str) {
    if (str == null || str.trim().isEmpty()) {
      return false;
    }

    try {
      Double.parseDouble(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * 将param类型的条件常量赋值(param_condition -> {@link PlaygroundParamsField})
   */
  private String resolveParamValues(String param, List<PlaygroundParamsField> paramConditions,
      Map<String, String> params) {
    // Values follow the order of paramConditions, not of the names: names "a#b" with conditions
    // [b, a] and params {a:1, b:2} give "2#1". A required name missing from params throws
    // ValidationException, an optional one is skipped, and a condition listed twice adds its value
    // twice.
    List<String> resList = new ArrayList<>();
    for (int i = 0; i < paramConditions.size(); i++) {
      PlaygroundParamsField item = paramConditions.get(i);
      List<String> fieldList = Arrays.asList(param.split("#"));
      for (int j = 0; j < fieldList.size(); j++) {
        if (item.getField().equals(fieldList.get(j)) && !params.containsKey(item.getField())
            && item.getRequired() == 1) {
          throw new ValidationException("参数[" + item.getField() + "]为必传项!");
        } else if (item.getField().equals(fieldList.get(j)) && params.containsKey(item.getField())) {
          resList.add(params.get(item.getField()));
        }
      }
    }
    // 将参数条件使用#拼接
    return StringUtils.join(resList, '#');
  }


  public abstract String getCubeField(ProgrammeBaseField field, String originField);

  /**
   * 得到having的筛选条件
   *
   * @param havingFilter 筛选条件 {@link PlaygroundHavingFilter}
   * @param selectsAlias 搜索字段别名list (SQL、PG)
   * @return 转为sql的having语句
   */
  public abstract String getHavingWheres(PlaygroundHavingFilter havingFilter, List<SQLObj> selectsAlias);


  /**
   * 得到Sql的聚合表达式
   * @param field 字段名
   * @param aggregator 聚合类型 {@link Aggregator}
   * @return sql语句
   */
  public String getAggregatorSql(String field, Aggregator aggregator) {
    // A null aggregator throws IllegalArgumentException; otherwise function "COUNT" with distinct
    // set on "t.id" gives "COUNT(DISTINCT t.id)".
    if (aggregator == null) {
      throw new IllegalArgumentException("aggregator cannot be null");
    }
    return String.format("%s(%s)",
        aggregator.getFunction(),
        aggregator.isDistinct() ? "DISTINCT " + field : field);
  }

  /**
   * A null default gives NULL. "auto" gives 'default' for dimension types, 0 for quota types and
   * NULL for any other type. An empty string gives '' and any other text is inserted verbatim.
   */
  public String getFieldDefaultValue(PlaygroundBaseField field) {
    String defaultValue = field.getDefaultValue();
    String value = "NULL";
    if (defaultValue != null) {
      if ("auto".equalsIgnoreCase(defaultValue)) {
        if (SQLConstants.DIMENSION_TYPE.contains(field.getDataType())) {
          value = "'default'";
        } else if (SQLConstants.QUOTA_TYPE.contains(field.getDataType())) {
          value = "0";
        }
      } else if (defaultValue.length() == 0) {
        value = "''";
      } else {
        value = defaultValue;
      }
    }
    return value;
  }

  /**
   * 处理字段排序，并赋予好相应字段的排序类型及值
   *
   * @param selects 选中的字段
   * @param distinct 是否去重
   */
  public abstract void handleSort(List<SQLObj> selects, Boolean distinct);

  /**
   * 将条件处理为原始表字段
   *
   * @param field 字段
   * @return 表名+字段名
   */
  public abstract String getOriginField(String field);

  public WhereFieldTypeService getWhereFieldService(String type) {
    // The lookup name is "whereFieldTypeService" plus the right type with its first letter
    // capitalized, e.g. "const" resolves "whereFieldTypeServiceConst" through FactoryUtil.
    String className = "whereFieldTypeService" + com.drarenor.dcc.core.util.StringUtils.capitalizeFirstLetter(type);
    return FactoryUtil.getWhereFieldTypeService(className);
  }

  /**
   * Supplies the escaping used for fixed-condition values in handlerFixedSql and handed to the in,
   * like and default where-field services.
   */
  public abstract EscapeQueryCharsFunction getEscapeCharsFunction();
}
