/*
 * Turns a stored data-model definition and a user query into the input of the core SQL generator,
 * and returns the SQL fragment it builds. translateSql drives the work. processDataModel rebuilds
 * tables, fields and links with table ids and field ids swapped for generated paths and names.
 * processPlaygroundQuery maps dimensions, measures, filters, sorting, computed fields and request
 * fields. The non-empty request values become the params of the translate config. Both phases pick
 * a SqlTranslatorProvider from the data source type to convert field types. transformHistoryData
 * separately turns saved API history into a detail ModelQueryInfo, with filter children shaped so
 * that adapterFilter can fill them.
 */
package com.drarenor.dcc;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.GenerateSqlExecute;
import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundPage;
import com.drarenor.dcc.core.entity.query.PlaygroundParamsField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundSortField;
import com.drarenor.dcc.core.entity.query.TranslateConfig;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.provider.query.SqlTranslatorProvider;
import com.drarenor.dcc.model.constant.SQLConstants;
import com.drarenor.dcc.model.dto.ApiHistoryData;
import com.drarenor.dcc.model.dto.BaseField;
import com.drarenor.dcc.model.dto.Model;
import com.drarenor.dcc.model.dto.ModelQuery;
import com.drarenor.dcc.model.dto.ModelQueryInfo;
import com.drarenor.dcc.model.dto.ModelTable;
import com.drarenor.dcc.model.dto.OrderField;
import com.drarenor.dcc.model.dto.ParamField;
import com.drarenor.dcc.model.dto.QueryComputedField;
import com.drarenor.dcc.model.dto.QueryDimension;
import com.drarenor.dcc.model.dto.QueryMeasure;
import com.drarenor.dcc.model.dto.ReturnField;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类 用于模型数据查询
 *
 **/
public class QueryUtil {

  private static final Logger log = LoggerFactory.getLogger(QueryUtil.class);


  /**
   * One shared generator instance serves every translateSql call.
   */
  private static final GenerateSqlExecute generateSqlExecute = GenerateSqlExecute.getInstance();

  /**
   * 转换语句
   */
  public static SQLFragment translateSql(Model model, ModelQuery modelQuery) {
    SQLFragment sqlFragment = null;
    // Any exception thrown by conversion or generation is caught below and only its message is
    // logged, so callers get the null set above instead of an exception.
    try {
      DataModel dataModel = processDataModel(model);

      PlaygroundQuery playgroundQuery = processPlaygroundQuery(modelQuery, model);

      // Only non-empty values are kept, and a later entry with the same field overwrites an
      // earlier one. In preview, values are placeholders such as "${p}", so all of them are kept.
      Map<String, String> params = new HashMap<>();
      playgroundQuery.getParams().stream()
          .filter(f -> StringUtils.isNotEmpty(f.getValue()))
          .forEach(item -> {
            params.put(item.getField(), item.getValue());
          });
      SQLTranslateVo sqlTranslateVo = SQLTranslateVo.builder()
          .dataModel(dataModel)
          .playgroundQuery(playgroundQuery)
          .translateConfig(TranslateConfig.builder()
              .params(params)
              .enableEmptyQuery(true)
              .build())
          .build();

      // The data model must be built before the query, because the links rely on id maps that are
      // filled while the tables are converted.
      sqlFragment = generateSqlExecute.generateSql(sqlTranslateVo);
    } catch (Exception e) {
      log.error("DCC model translate sql {}", e.getMessage());
    }

    return sqlFragment;
  }

  /**
   * modelQuery -> playgroundModel
   */
  private static PlaygroundQuery processPlaygroundQuery(ModelQuery modelQuery, Model model) {
    PlaygroundQuery playgroundQuery = new PlaygroundQuery();
    //查询-固定为sql
    playgroundQuery.setResultType("sql");
    // Every step here reads getQueryInfo, so it must be non-null.
    playgroundQuery.setDataType(modelQuery.getQueryInfo().getDataType());
    //可视为固定
    playgroundQuery.setShowType(1);
    //分页信息
    PlaygroundPage playgroundPage = new PlaygroundPage();
    playgroundPage.setPageNo(modelQuery.getPageNum());
    playgroundPage.setPageSize(modelQuery.getPageSize());
    playgroundQuery.setPage(playgroundPage);
    //是否去重
    playgroundQuery.setDistinct(modelQuery.getQueryInfo().getDistinct());
    // 维度指标处理
    SqlTranslatorProvider queryProvider = ProviderFactory.getQueryProvider(
        SQLConstants.DB_MAP.get(model.getDataSourceType()));

    // Dimensions receive no alias here, while measures are given the return-column mapping so they
    // can set theirs.
    playgroundQuery.setDimensions(
        adapterDimensions(modelQuery.getQueryInfo().getDimensions(), queryProvider));
    playgroundQuery.setMeasures(
        adapterMeasures(modelQuery.getQueryInfo().getMeasures(), queryProvider,
            adapterShowFieldMapping(modelQuery.getReturnColumn())));

    //过滤条件处理
    //创建字段与请求字段的关联
    Map<String, String> paramsMap = modelQuery.getRequestColumn().stream()
        .collect(Collectors.toMap(BaseField::getBandingField, BaseField::getParam));
    //过滤条件中的操作符及登录字段适配
    adapterFilter(modelQuery.getQueryInfo().getFilter(), paramsMap);
    // adapterFilter has already rewritten the query info's filter tree in place, so the caller's
    // objects now carry mapped operators and param names. The toMap above throws on a repeated
    // banding field or a null param, and translateSql then returns null.
    playgroundQuery.setFilter(modelQuery.getQueryInfo().getFilter());
    //having语句
    adapterHavingFilter(modelQuery.getQueryInfo().getHavingFilters());
    // Only the direct children of each having filter get their operators mapped.
    playgroundQuery.setHavingFilters(modelQuery.getQueryInfo().getHavingFilters());

    //排序字段
    playgroundQuery.setSortFields(adapterSortFields(modelQuery.getOrderColumn()));

    //计算字段
    playgroundQuery.setComputedFields(
        adapterComputedFields(modelQuery.getQueryInfo().getComputedFields()));
    //入参字段
    playgroundQuery.setParams(
        adapterParams(modelQuery.getRequestColumn(), modelQuery.isPreview()));

    //返回字段
    playgroundQuery.setShowFieldsMapping(adapterShowFieldMapping(modelQuery.getReturnColumn()));
    //层级参数
    playgroundQuery.setHierarchyType(modelQuery.getHierarchyType());
    playgroundQuery.setHierarchyData(modelQuery.getHierarchyData());

    return playgroundQuery;
  }

  /**
   * 返回字段转换
   */
  private static Map<String, String> adapterShowFieldMapping(List<ReturnField> returnColumn) {
    // The key is the bound field, as the translators read it, so "amt" returned as "total" maps
    // "amt" to the alias "total". A repeated field makes toMap throw.
    return CollectionUtil.isNotEmpty(returnColumn) ? returnColumn.stream()
        .collect(Collectors.toMap(ReturnField::getBandingField,
            ReturnField::getParam))
        : Collections.emptyMap();
  }

  /**
   * 请求字段处理
   * <p>
   * 当前需求 between & not_between 将按入参长度及规则进行拆分处理
   */
  private static List<PlaygroundParamsField> adapterParams(List<ParamField> requestColumn,
      boolean preview) {
    List<PlaygroundParamsField> resList = new ArrayList<>();
    if (CollectionUtil.isNotEmpty(requestColumn)) {
      requestColumn.forEach(param -> {
        //between  not between 进行处理
        if (10 == param.getOpType() || 11 == param.getOpType()) {
          // Op types 10 and 11 are split into two params. Any other type passes through as a
          // single param.
          String startValue = null;
          String endValue = null;
          if (!preview) {
            // For example "1,5" gives {"1","5"}, while "1,5,9" has three parts. Trailing empty
            // parts are dropped, so "1," has one part and fails the check.
            String[] arr = param.getValue().split(",");
            //between 只有两个
            if (arr.length != 2) {
              //当发生不匹配时，解析情况
              //1. 当参数必填-抛异常
              if (param.getRequired() == 1) {
                // Thrown from inside the lambda, this stops the whole conversion. A non-required
                // bad value only returns from this element's lambda, which skips it.
                throw new RuntimeException("入参操作符为between或not between的参数值不合法！");
              }
              //参数非必填时，跳过
              return;
            }
            //正常情况赋值
            startValue = arr[0];
            endValue = arr[1];
          }
          //组装开始值
          PlaygroundParamsField beforeParamsField = new PlaygroundParamsField();
          // The suffixes "_start" and "_end" must match the "%s_start#%s_end" right value that
          // adapterFilter writes for between filters. For param "d", non-preview "1,5" gives
          // d_start=1 and d_end=5.
          String startParam = param.getParam().concat("_start");
          beforeParamsField.setValue(preview ? String.format("${%s}", startParam) : startValue);
          beforeParamsField.setRequired(param.getRequired());
          beforeParamsField.setField(startParam);
          resList.add(beforeParamsField);
          //组装结束值
          PlaygroundParamsField endParamsField = new PlaygroundParamsField();
          String endParam = param.getParam().concat("_end");
          endParamsField.setValue(preview ? String.format("${%s}", endParam) : endValue);
          endParamsField.setRequired(param.getRequired());
          endParamsField.setField(endParam);
          resList.add(endParamsField);
        } else {
          //简单场景直接转换
          PlaygroundParamsField playgroundParamsField = new PlaygroundParamsField();
          //若为预览，则直接处理为 ${}格式
          playgroundParamsField.setValue(
              preview ? String.format("${%s}", param.getParam()) : param.getValue());
          // In the non-preview case the value is copied unchanged and may be empty, and
          // translateSql then leaves it out of the params map.
          playgroundParamsField.setRequired(param.getRequired());
          playgroundParamsField.setField(param.getParam());
          resList.add(playgroundParamsField);
        }
      });
    }
    return resList;
  }

  /**
   * 计算字段适配
   */
  private static List<PlaygroundComputedField> adapterComputedFields(
      List<QueryComputedField> computedFields) {
    // Unlike dimensions and measures, computed fields get their type from the SQLConstants reverse
    // map and not from a provider.
    return CollectionUtil.isNotEmpty(computedFields) ? computedFields.stream().map(field -> {
      PlaygroundComputedField computedField = new PlaygroundComputedField();
      computedField.setExpression(field.getExpression());
      computedField.setMeta(field.getMeta());
      computedField.setField(field.getField());
      computedField.setName(field.getName());
      computedField.setDataType(SQLConstants.FIELD_TYPE_REVERSE_MAP.get(field.getDataType()));
      return computedField;
    }).collect(Collectors.toList()) : Collections.emptyList();
  }

  /**
   * 排序字段适配
   */
  private static List<PlaygroundSortField> adapterSortFields(List<OrderField> orderColumn) {
    return CollectionUtil.isNotEmpty(orderColumn) ? orderColumn.stream().map(field -> {
      PlaygroundSortField sortField = new PlaygroundSortField();
      sortField.setField(field.getField());
      // The OrderField type is passed through as the sort order without conversion.
      sortField.setOrder(field.getType());
      return sortField;
    }).collect(Collectors.toList()) : Collections.emptyList();
  }

  /**
   * 过滤条件操作符转换
   *
   * @param havingFilters
   */
  private static void adapterHavingFilter(List<PlaygroundHavingFilter> havingFilters) {

    // A null list means there is no having clause. Each having filter present must have a non-null
    // children list.
    if (null == havingFilters) {
      return;
    }

    havingFilters.forEach(havingFilter -> {
      havingFilter.getChildren().forEach(item -> {
        item.setOperator(SQLConstants.OPERATOR_MAP.get(item.getOperator()));
      });
    });

  }


  /**
   * 过滤条件适配-操作符及登录字段
   *
   * @param filter
   * @param paramsMap 字段与入参字段映射 key:表字段 value:入参字段
   */
  private static void adapterFilter(PlaygroundFilter filter, Map<String, String> paramsMap) {

    // Recursion stops at a null node and then walks the children depth first.
    if (null == filter) {
      return;
    }

    // A node without an operator, such as the root built by transformHistoryData, keeps it null.
    if (null != filter.getOperator()) {
      filter.setOperator(SQLConstants.OPERATOR_MAP.get(filter.getOperator()));
    }

    //处理表单参数：
    if ("param".equals(filter.getRightType())) {
      // The right value becomes the request param bound to the left field. For a request column
      // banding "amt" with param "p", the filter gets right value "p".
      filter.setRightValue(paramsMap.get(filter.getLeftValue()));
      //between 和not between 时，右侧值处理
      if (StringUtils.containsIgnoreCase(filter.getOperator(), "between")) {
        // The operator has already been mapped above, so the "between" test runs on the mapped
        // text. With param "p" this yields "p_start#p_end".
        filter.setRightValue(
            String.format("%s_start#%s_end", paramsMap.get(filter.getLeftValue()),
                paramsMap.get(filter.getLeftValue())));
      }
    }

    if (CollectionUtil.isNotEmpty(filter.getChildren())) {
      filter.getChildren().forEach(f -> {
        adapterFilter(f, paramsMap);
      });
    }
  }

  /**
   * 度量字段转换
   *
   * @param measures 指标字段信息
   * @return java.util.List<com.drarenor.dcc.core.entity.query.PlaygroundMeasureField>
   */
  private static List<PlaygroundMeasureField> adapterMeasures(List<QueryMeasure> measures,
      SqlTranslatorProvider queryProvider, Map<String, String> showFieldMapping) {
    return CollectionUtil.isNotEmpty(measures) ? measures.stream().map(m -> {
      PlaygroundMeasureField measureField = new PlaygroundMeasureField();
      measureField.setField(m.getField());
      measureField.setName(m.getName());
      measureField.setDataType(queryProvider.transFieldType(m.getDataType()));
      measureField.setAggregator(m.getAggregator());
      // A returned measure takes its return param as alias, as dimensions do; others keep the name.
      measureField.setFieldAlias(showFieldMapping.getOrDefault(m.getField(), m.getName()));
      return measureField;
    }).collect(Collectors.toList()) : Collections.emptyList();
  }

  /**
   * 维度字段转换
   *
   * @param dimensions 字段信息
   * @return java.util.List<com.drarenor.dcc.core.entity.query.PlaygroundDimensionField>
   */
  private static List<PlaygroundDimensionField> adapterDimensions(List<QueryDimension> dimensions,
      SqlTranslatorProvider queryProvider) {
    return CollectionUtil.isNotEmpty(dimensions) ? dimensions.stream().map(d -> {
      PlaygroundDimensionField dimensionField = new PlaygroundDimensionField();
      dimensionField.setField(d.getField());
      dimensionField.setName(d.getName());
      // Dimension field types are normalised by the provider chosen from the model's data source
      // type.
      dimensionField.setDataType(queryProvider.transFieldType(d.getDataType()));
      return dimensionField;
    }).collect(Collectors.toList()) : Collections.emptyList();
  }


  /**
   * 模型信息转换
   *
   * @param model 模型信息
   * @return com.drarenor.dcc.core.entity.model.DataModel
   */
  private static DataModel processDataModel(Model model) {
    DataModel dataModel = new DataModel();
    //通用属性复制，数据源类型单独设置
    BeanUtil.copyProperties(model, dataModel);
    dataModel.setDsType(SQLConstants.DB_MAP.get(model.getDataSourceType()));
    dataModel.setMultiTenant(0);


    // tableIdCodeMap holds table id to path, fieldIdCodeMap holds field id to bare name for link
    // join fields, and fieldIdUnionCodeMap holds field id to "path__name" for link filters.
    Map<Long, String> tableIdCodeMap = new HashMap<>();
    Map<Long, String> fieldIdCodeMap = new HashMap<>();
    Map<Long, String> fieldIdUnionCodeMap = new HashMap<>();

    //深复制赋值
    List<ModelTable> tables = JSONObject.parseArray(JSONObject.toJSONString(model.getTables()),
        ModelTable.class);
    //重复表编码处理标识：
    Set<String> tableCodeSet = new HashSet<>();
    // The JSON round trip above gives fresh ModelTable objects, so the model's own tables are not
    // changed here.
    tables.forEach(table -> tableCodeSet.add(table.getCode()));
    // With codes "order", "order" and "user" and ids 3, 7 and 9, the set holds 2 codes against 3
    // tables, so the flag is true. Every table, not only the repeated ones, then gets a path of
    // code_id, such as "order_3", "order_7" and "user_9".
    boolean duplicationFlag = tableCodeSet.size() != tables.size();

    //别名配置
    dataModel.setTableAliasMap(new HashMap<>());
    List<com.drarenor.dcc.core.entity.model.ModelTable> coreTables = tables.stream()
        .map(table -> {
          SqlTranslatorProvider queryProvider;
          // A table's own data source type overrides the model's, so its fields are converted by
          // the provider of that table's source.
          if (table.getDataSourceType() != null) {
            queryProvider = ProviderFactory.getQueryProvider(
                SQLConstants.DB_MAP.get(String.valueOf(table.getDataSourceType())));
          } else {
            queryProvider = ProviderFactory.getQueryProvider(
                SQLConstants.DB_MAP.get(model.getDataSourceType()));
          }

          //将table_ID与table编码映射，用来后续关联关系转换
          if (Objects.nonNull(table.getId())) {
            // A table without an id is not entered, so links that point at it get null table and
            // path.
            tableIdCodeMap.put(table.getId(),
                duplicationFlag ? table.getCode() + '_' + table.getId() : table.getCode());
          }
          com.drarenor.dcc.core.entity.model.ModelTable coreTable = new com.drarenor.dcc.core.entity.model.ModelTable();
          coreTable.setCode(table.getCode());
          coreTable.setName(table.getName());
          coreTable.setPath(duplicationFlag ? table.getCode() + '_' + table.getId() : table.getCode());
          coreTable.setType(ModelEnum.TABLE_TWO.getValue());
          //设置别名信息
          dataModel.getTableAliasMap().put(coreTable.getPath(), coreTable.getCode());

          // Each table must have a non-null field list. Field codes are the field names.
          List<ModelField> coreFields = table.getFields().stream().map(field -> {
            ModelField coreField = new ModelField();
            coreField.setCode(field.getName());
            coreField.setDataType(queryProvider.transFieldType(field.getDataType()));

            //字段id可能为空
            if (Objects.nonNull(field.getId())) {
              fieldIdCodeMap.put(field.getId(), field.getName());
              // The union code uses the path, so tables that share a code keep apart.
              fieldIdUnionCodeMap.put(field.getId(), coreTable.getPath().concat("__").concat(field.getName()));
            }
            return coreField;
          }).collect(Collectors.toList());
          coreTable.setFields(coreFields);
          return coreTable;
        }).collect(Collectors.toList());
    dataModel.setTables(coreTables);
    //关联信息
    if (CollectionUtil.isNotEmpty(model.getLinks())) {
      List<com.drarenor.dcc.core.entity.model.ModelLink> coreLinks = model.getLinks().stream()
          .map(link -> {
            // Each link is read again as a dto ModelLink through a JSON round trip before its ids
            // are resolved.
            com.drarenor.dcc.model.dto.ModelLink modelLink = JSONObject.parseObject(link.toJSONString(),
                com.drarenor.dcc.model.dto.ModelLink.class);
            com.drarenor.dcc.core.entity.model.ModelLink coreLink = new com.drarenor.dcc.core.entity.model.ModelLink();
            // Table and path both take the generated path, so join sides match the keys of the
            // alias map.
            coreLink.setSourceTable(tableIdCodeMap.get(modelLink.getSourceTable()));
            // Join field ids such as "12,15" become bare names such as "amount,qty". The table
            // comes from the source and target paths.
            coreLink.setSourceField(
                processLinkField(modelLink.getSourceField(), fieldIdCodeMap, ","));
            coreLink.setSourcePath(tableIdCodeMap.get(modelLink.getSourceTable()));
            coreLink.setTargetTable(tableIdCodeMap.get(modelLink.getTargetTable()));
            coreLink.setTargetField(
                processLinkField(modelLink.getTargetField(), fieldIdCodeMap, ","));
            coreLink.setTargetPath(tableIdCodeMap.get(modelLink.getTargetTable()));
            coreLink.setUnionType(modelLink.getUnionType());
            // The link filter is parsed by hutool into a PlaygroundFilter, and its field ids are
            // then swapped for union codes such as "order_3__amount".
            coreLink.setFilter(processLinkFilter(
                modelLink.getFilter() == null ? null : JSONUtil.toBean(modelLink.getFilter(),
                    PlaygroundFilter.class), fieldIdUnionCodeMap));
            coreLink.setLogical(modelLink.getLogical());
            return coreLink;
          }).collect(Collectors.toList());
      dataModel.setLinks(coreLinks);
    } else {
      // An empty list is set rather than leaving links unset.
      dataModel.setLinks(Collections.emptyList());
    }
    return dataModel;
  }


  /**
   * 处理关联关系信息
   */
  private static String processLinkField(String source, Map<Long, String> fieldIdCodeMap,
      String logic) {
    if (null == source) {
      return null;
    }
    // The separator is used as a regex by split, and "," and "#" both match literally. Each part
    // must parse as a long, or a NumberFormatException is thrown.
    List<String> list = Arrays.asList(source.split(logic));
    return CollectionUtil.join(
        list.stream().map(field -> fieldIdCodeMap.get(Long.parseLong(field)))
            .collect(Collectors.toList()), logic);
  }

  /**
   * 处理关联关系过滤信息
   *
   * @param filter              过滤信息
   * @param fieldIdUnionCodeMap 带表名的字段信息
   * @return {@link PlaygroundFilter}
   */
  private static PlaygroundFilter processLinkFilter(PlaygroundFilter filter,
      Map<Long, String> fieldIdUnionCodeMap) {
    if (null == filter) {
      return null;
    }
    // The filter is changed in place and returned. A present left value is always treated as a
    // field id, while the right value is converted only for the "field" type.
    filter.setLeftValue(null != filter.getLeftValue()
        ? fieldIdUnionCodeMap.get(Long.parseLong(filter.getLeftValue())) : null);
    // Only field references are converted. They are split on "#" and joined back with "#", so
    // "12#15" becomes something like "order__amount#order__qty".
    if ("field".equals(filter.getRightType())) {
      filter.setRightValue(
          processLinkField(filter.getRightValue(), fieldIdUnionCodeMap, "#"));
    }
    if (CollectionUtil.isNotEmpty(filter.getChildren())) {
      filter.getChildren().forEach(item -> processLinkFilter(item, fieldIdUnionCodeMap));
    }
    return filter;
  }

  /**
   * @param historyData 历史查询数据
   * @return {@link ModelQueryInfo}
   */
  public static ModelQueryInfo transformHistoryData(ApiHistoryData historyData) {
    // The history's data source type must be non-null, because toString is called on it to pick
    // the provider.
    SqlTranslatorProvider queryProvider = ProviderFactory.getQueryProvider(
        SQLConstants.DB_MAP.get(historyData.getDataSourceType().toString()));
    ModelQueryInfo modelQueryInfo = new ModelQueryInfo();
    // The query is a detail query with distinct turned off and no measures.
    modelQueryInfo.setDataType(Constants.DETAIL_GROUND);
    modelQueryInfo.setDistinct(false);
    // Each return column becomes a dimension with no name. Its type is normalised by the provider
    // and then mapped through FIELD_TYPE_MAP, and an empty type becomes "STRING".
    List<QueryDimension> dimensions = historyData.getReturnColumn().stream().map(field -> {
      QueryDimension queryDimensionField = new QueryDimension();
      queryDimensionField.setField(field.getBandingField());
      queryDimensionField.setDataType(StringUtils.isNotEmpty(field.getType()) ? SQLConstants.FIELD_TYPE_MAP.get(
          queryProvider.transFieldType(field.getType())) : "STRING");
      return queryDimensionField;
    }).collect(Collectors.toList());
    modelQueryInfo.setDimensions(dimensions);

    // The root carries no operator, so adapterFilter leaves it alone and only maps its children.
    PlaygroundFilter filter = new PlaygroundFilter();
    List<PlaygroundFilter> children = historyData.getRequestColumn().stream().map(field -> {
      PlaygroundFilter child = new PlaygroundFilter();
      child.setLeftValue(field.getBandingField());
      // The raw op type code is stored as text. adapterFilter later maps it through OPERATOR_MAP
      // and, because the right type is "param", fills the right value from the request columns.
      child.setOperator(field.getOpType().toString());
      child.setRightType("param");
      return child;
    }).collect(Collectors.toList());
    filter.setChildren(children);
    modelQueryInfo.setFilter(filter);
    return modelQueryInfo;
  }

  /**
   * Prints the ModelQueryInfo converted from a history JSON file, whose path is the first argument
   * (the old fixed path when none is given). Lines are joined without breaks, which JSON parsing
   * tolerates outside string values.
   */
  public static void main(String[] args) throws Exception {
    // The reader is closed by try-with-resources even if parsing or conversion throws.
    try (BufferedReader br = new BufferedReader(new FileReader(
        args.length > 0 ? args[0] : "C:\\Users\\devuser\\Desktop\\testFile\\history.json"))) {
      StringBuilder sb = new StringBuilder();
      String s;
      while ((s = br.readLine()) != null) {
        sb.append(s);
      }
      ModelQueryInfo modelQueryInfo = transformHistoryData(
          JSONObject.parseObject(sb.toString(), ApiHistoryData.class));
      // The converted query is printed as a single fastjson string.
      System.out.println(JSON.toJSONString(modelQueryInfo));
    }
  }
}
