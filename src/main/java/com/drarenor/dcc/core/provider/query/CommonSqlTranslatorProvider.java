/*
 * Runs translated SQL against a data source and exposes dialect helpers that work on the
 * per-thread generation context inherited from the parent class. When the class loads, the static
 * block picks a GenerateDataService through ServiceLoader. Each do* helper delegates to the
 * translator provider stored in that context, not to this instance's own overrides, so it only
 * works after sqlTranslate has filled the context. Execution builds one data source request,
 * fetches rows for the select SQL and a count for the total SQL, and packs both into a single
 * result.
 */
package com.drarenor.dcc.core.provider.query;

import cn.hutool.core.collection.CollectionUtil;

import com.drarenor.dcc.core.datasource.Provider;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.datasource.DataSourceRequest;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundParamsField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.query.ProgrammeBaseField;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragmentResult;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.GenerateStepEnums;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.service.BasicGenerateStepService;
import com.drarenor.dcc.core.service.EscapeQueryCharsFunction;
import com.drarenor.dcc.core.service.GenerateDataService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用 dcc sql 翻译实现
 */
public abstract class CommonSqlTranslatorProvider extends SqlTranslatorProvider {

  private static final Logger log = LoggerFactory.getLogger(CommonSqlTranslatorProvider.class);

  /**
   * Set once by the static block below; it stays null when no implementation was found.
   */
  protected static GenerateDataService generateDataService;

  static {
    // Only the first implementation the loader yields is kept; when none is on the class path the
    // error is logged and class loading still succeeds.
    ServiceLoader<GenerateDataService> generateDataServices = ServiceLoader.load(GenerateDataService.class);
    List<GenerateDataService> serviceList = new ArrayList<>();
    for (GenerateDataService service : generateDataServices) {
      serviceList.add(service);
    }
    if (!serviceList.isEmpty()) {
      generateDataService = serviceList.get(0);
    } else {
      log.error("GenerateDataService not found");
    }
  }


  @Override
  public void doExecute(GenerateSqlContext context) {
    // The result of execute goes through set(Object), which keeps it only if it is a context; the
    // parent's null checks on context, data model and query do not run here.
    Object obj = execute(context);
    set(obj);
  }

  @Override
  protected void set(Object obj){
    // A null or any other result from execute leaves the thread's context as it was.
    if ((obj instanceof GenerateSqlContext)) {
      this.set((GenerateSqlContext) obj);
    }
  }

  @Override
  protected List<BasicGenerateStepService> getStepServices(){
     // Steps run in the enum's declaration order, because forExecute walks this list front to
     // back.
     return Lists.newArrayList(GenerateStepEnums.values());
  }

  @Override
  public SQLFragmentResult sqlExecute(SQLFragment sqlFragment, DataSource ds){

    SQLFragmentResult sqlResult = new SQLFragmentResult();
    // The select SQL is recorded on the result even when it is blank and no rows are fetched.
    sqlResult.setSql(sqlFragment.getSelectSql());
    // One request object serves both queries; only its query text changes between them.
    DataSourceRequest datasourceRequest=new DataSourceRequest();
    datasourceRequest.setDatasource(ds);
    //获取对应数据源提供器
    Provider provider =  ProviderFactory.getProvider(datasourceRequest.getDatasource().getType());
    //获取查询数据
    if (StringUtils.isNotBlank(sqlFragment.getSelectSql())){
      datasourceRequest.setQuery(sqlFragment.getSelectSql());
      sqlResult.setData(provider.fetchOriginQueryData(datasourceRequest));
    }
    //获取总记录数
    if(StringUtils.isNotBlank(sqlFragment.getTotalSql())){
      datasourceRequest.setQuery(sqlFragment.getTotalSql());
      List<Map<String, Object>> countList = provider.fetchOriginQueryData(datasourceRequest);
      if(CollectionUtil.isNotEmpty(countList)){
        try {
          // The count query must put the total in the first column of the first row: a first row
          // of {cnt=42} gives a total of 42L, and further rows or columns are ignored. An empty
          // first row or a non-numeric value throws, and the exception is logged and then
          // rethrown.
          Map<String, Object> map = countList.get(0);
          String keyOnlyOne = map.keySet().iterator().next();
          sqlResult.setTotal(Long.valueOf(String.valueOf(map.get(keyOnlyOne))));
        }catch (Exception e){
          log.error("Sql execute count failed!",e);
          throw e;
        }
      }
    }

    return sqlResult;
  }

  @Override
  public SQLFragmentResult sqlTranslateAndExecute(PlaygroundQuery playgroundQuery, DataModel dataModel, DataSource ds) {
    // Translation uses default TranslateConfig settings and leaves its fragment in the thread's
    // context before execution.
    SQLFragment sqlFragment = sqlTranslate(playgroundQuery, dataModel);
    return sqlExecute(sqlFragment, ds);
  }

  /**
   * Each do* helper reaches the dialect provider that sqlTranslate chose from the data model's
   * source type, so it must run after sqlTranslate on the same thread.
   */
  public void doHandleSort(List<SQLObj> orders, Boolean enablePage) {
    get().getTranslatorProvider().handleSort(orders, enablePage);
  }

  public String doTransCustomFixedList(List<String> fieldList, List<Map<String, String>> fixedConditions) {
    // Keys use the table__field form: a table with path t1 and a field coded amount gives
    // t1__amount mapped to that field's data type. A later table with the same path and code
    // overwrites the earlier entry.
    Map<String, Integer> fieldTypeMap = new HashMap<>();
    get().getDataModel().getTables().forEach(table -> table.getFields().forEach(field -> fieldTypeMap.put(table.getPath().concat("__").concat(field.getCode()), field.getDataType())));
    return get().getTranslatorProvider().transCustomFixedList(fieldList, fixedConditions, fieldTypeMap);
  }

  public String doGetCustomFilterWhere(PlaygroundFilter filter, Map<String, PlaygroundBaseField> fieldDataTypeMap, List<PlaygroundParamsField> paramConditions, Map<String, String> params) {
    return get().getTranslatorProvider().getCustomFilterWhere(filter, fieldDataTypeMap, paramConditions, params);
  }

  public SQLObj doGetDimensionField(PlaygroundDimensionField dimensionField, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
    return get().getTranslatorProvider().getDimensionField(dimensionField, originField, fieldAlias, fieldAliasMapping, isComputedField, isGroupBy);
  }

  public SQLObj doGetMeasureFields(PlaygroundMeasureField measureField, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
    return get().getTranslatorProvider().getMeasureFields(measureField, originField, fieldAlias, fieldAliasMapping, isComputedField);
  }

  public String doGetMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
    return get().getTranslatorProvider().getMeasureWheres(measureField, originField, fieldAlias);
  }

  public String doGetHavingWheres(PlaygroundHavingFilter havingFilter, List<SQLObj> yFields) {
    return get().getTranslatorProvider().getHavingWheres(havingFilter, yFields);
  }

  public Map<String, String> doGetPlaygroundQuerySQL(PlaygroundQueryDTO queryDTO) {
    return get().getTranslatorProvider().getPlaygroundQuerySQL(queryDTO);
  }

  public String doGetOriginField(String field) {
    return get().getTranslatorProvider().getOriginField(field);
  }

  /**
   * Default hooks for cube fields, having clauses, measures and dimensions return null, and
   * handleSort leaves the order list unchanged.
   */
  @Override
  public String getCubeField(ProgrammeBaseField dimension, String originField) {
    return null;
  }

  @Override
  public String getHavingWheres(PlaygroundHavingFilter havingFilter, List<SQLObj> measures) {
    return null;
  }

  @Override
  public SQLObj getMeasureFields(PlaygroundMeasureField measureField, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField) {
    return null;
  }

  @Override
  public SQLObj getDimensionField(PlaygroundDimensionField dimensionField, String originField, String fieldAlias, Map<String, String> fieldAliasMapping, boolean isComputedField, boolean isGroupBy) {
    return null;
  }

  @Override
  public String getCustomFilterWhere(PlaygroundFilter filter, Map<String, PlaygroundBaseField> fieldDataTypeMap, List<PlaygroundParamsField> paramConditions, Map<String, String> params) {
    return super.getCustomFilterWhere(filter, fieldDataTypeMap, paramConditions, params);
  }

  @Override
  public void handleSort(List<SQLObj> orders, Boolean enablePage) {
  }

  @Override
  public List<String> getBooleanLegalValue() {
    // 0 and 1 are accepted as boolean literals alongside true and false.
    return Arrays.asList(new String[]{"true", "false", "0", "1"});
  }

  @Override
  public String getWhereValueFmt() {
    // Values are wrapped in single quotes, so abc becomes 'abc'; escaping is done separately by
    // the function below.
    return "'%s'";
  }

  @Override
  public EscapeQueryCharsFunction getEscapeCharsFunction() {
    // A value such as ${startDate} is returned exactly as written so the placeholder keeps its
    // form; any other value is escaped, including one that has only one of the two markers.
    return str -> {
      // 参数占位符 ${...} 保持原样
      if (str.startsWith("${") && str.endsWith("}")) {
        return str;
      }
      return escapeValue(str);
    };
  }

  /**
   * 常量值按本方言字面量转义; 默认只转义单引号
   */
  protected String escapeValue(String str) {
    // Subclasses can override this for their dialect's literal rules; the lambda above calls it
    // for every value that is not a placeholder.
    return com.drarenor.dcc.core.util.StringUtils.escapeQueryChars(str);
  }

}
