/*
 * Drives SQL generation through a GenerateSqlContext held in a ThreadLocal, so every provider
 * running on the same thread reads and writes one context. sqlTranslate copies the query, the data
 * model and the TranslateConfig into that context and picks the dialect provider from the model's
 * source type. forExecute then runs each step from getStepServices in order, looking each one up
 * by name and handing it the same context, and the finished SQLFragment is read back from the
 * context. generate and generateBaseSql choose a translate overload from what the SQLTranslateVo
 * carries, while sqlExecute either runs a given fragment or translates and executes in one go.
 * Field names in table__field form become source columns through getOriginField, with aliases and
 * keyword bracketing applied.
 */
package com.drarenor.dcc.core.provider.query;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelTableTree;
import com.drarenor.dcc.core.entity.query.PermissionsObj;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.TranslateConfig;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragmentResult;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.enums.DateGranularityEnum;
import com.drarenor.dcc.core.provider.ProviderFactory;
import com.drarenor.dcc.core.provider.QueryProvider;
import com.drarenor.dcc.core.service.BasicGenerateStepService;
import com.drarenor.dcc.core.util.FactoryUtil;
import com.drarenor.dcc.core.util.StringUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqlTranslatorProvider extends QueryProvider {

  /**
   * There is one context per thread, shared by every provider instance on it; it stays until
   * remove is called, so a reused thread sees the context of its previous request.
   */
  public static final ThreadLocal<GenerateSqlContext> GENERATE_CONTEXT = new ThreadLocal<>();
  private static final Logger log = LoggerFactory.getLogger(SqlTranslatorProvider.class);


  /**
   * 通用执行方法
   *
   * @param context GenerateSqlContext
   * @return Object
   */
  protected Object execute(GenerateSqlContext context) {
    // The default step body does nothing and returns null; step providers override it and return
    // the context to keep.
    return null;
  }

  /**
   * set object to context
   *
   * @param obj Object
   */
  protected void set(Object obj) {
  }

  /**
   * Precedence: a non-empty field list wins and builds a detail query, ignoring any query or
   * config. Otherwise a TranslateConfig selects the three-argument form, and without one the
   * defaults are used.
   */
  public SQLFragment generate(SQLTranslateVo sqlTranslateVo) {
    if (!CollectionUtils.isEmpty(sqlTranslateVo.getFields())) {
      return sqlTranslate(sqlTranslateVo.getDataModel(), sqlTranslateVo.getFields());
    }

    if (Objects.nonNull(sqlTranslateVo.getTranslateConfig())) {
      return sqlTranslate(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel(), sqlTranslateVo.getTranslateConfig());
    } else {
      return sqlTranslate(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel());
    }
  }

  /**
   * The overload is chosen as in generate, but the fragment is discarded and the base SQL the
   * steps left in the context is returned.
   */
  public String generateBaseSql(SQLTranslateVo sqlTranslateVo) {
    if (!CollectionUtils.isEmpty(sqlTranslateVo.getFields())) {
      sqlTranslate(sqlTranslateVo.getDataModel(), sqlTranslateVo.getFields());
    } else if (Objects.nonNull(sqlTranslateVo.getTranslateConfig())) {
      sqlTranslate(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel(), sqlTranslateVo.getTranslateConfig());
    } else {
      sqlTranslate(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel());
    }

    return get().getBaseSql();
  }

  /**
   * sql translate 和 sql execute 分离
   */
  public Object sqlExecute(SQLTranslateVo sqlTranslateVo) {
    // The query is copied into the context only when given, so an earlier query stays; the data
    // model is always overwritten, even with null.
    if (Objects.nonNull(sqlTranslateVo.getPlaygroundQuery())) {
      get().setPlaygroundQuery(sqlTranslateVo.getPlaygroundQuery());
    }

    GenerateSqlContext generateSqlContext = get();
    generateSqlContext.setDataModel(sqlTranslateVo.getDataModel());
    this.set(generateSqlContext);

    return doSqlExecute(sqlTranslateVo);
  }

  private Object doSqlExecute(SQLTranslateVo sqlTranslateVo) {
    if (Objects.nonNull(sqlTranslateVo.getSqlFragment())) {
      // Running a ready fragment requires a data source; without one Preconditions throws
      // IllegalArgumentException.
      Preconditions.checkArgument(Objects.nonNull(sqlTranslateVo.getDs()));
      return sqlExecute(sqlTranslateVo.getSqlFragment(), sqlTranslateVo.getDs());
    } else {
      if (Objects.nonNull(sqlTranslateVo.getTranslateConfig())) {
        return sqlTranslateAndExecute(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel(), sqlTranslateVo.getTranslateConfig(), sqlTranslateVo.getDs());
      } else {
        return sqlTranslateAndExecute(sqlTranslateVo.getPlaygroundQuery(), sqlTranslateVo.getDataModel(), sqlTranslateVo.getDs());
      }
    }
  }

  /**
   * 通用执行方法
   *
   * @param context GenerateSqlContext
   */
  public void doExecute(GenerateSqlContext context) {
    // Steps need a context that carries both a data model and a query; if either is missing,
    // IllegalArgumentException is thrown before execute runs.
    Preconditions.checkArgument(Objects.nonNull(context) && Objects.nonNull(context.getDataModel()) && Objects.nonNull(context.getPlaygroundQuery()));
    Object object = execute(context);
    set(object);
  }

  protected GenerateSqlContext get() {
    // If the thread has no context yet, an empty one is created and registered, so callers always
    // get a non-null context and later calls on this thread return the same object.
    if (Objects.nonNull(GENERATE_CONTEXT.get())) {
      return GENERATE_CONTEXT.get();
    }
    GenerateSqlContext context = new GenerateSqlContext();
    this.set(context);
    return context;
  }

  public void set(GenerateSqlContext context) {
    GENERATE_CONTEXT.set(context);
  }

  public void remove() {
    // Clears the thread's context; the next get() then starts from a new empty one.
    GENERATE_CONTEXT.remove();
  }

  protected void forExecute(GenerateSqlContext context) {
    // Each step is resolved by its service name to a provider and run against whatever context the
    // thread holds at that moment, so a step that replaces the context through set is seen by the
    // next step. The data model must be present, because its id is logged before each step.
    for (BasicGenerateStepService generateStepEnum : getStepServices()) {
      GenerateSqlContext generateSqlContext = get();
      long start = System.currentTimeMillis();
      log.info("Start execute generate step {} , desc is {} ,serviceName is {},modelId is {}", generateStepEnum.getSort(), generateStepEnum.getDesc(), generateStepEnum.getServiceName(), generateSqlContext.getDataModel().getId());
      SqlTranslatorProvider sqlTranslatorProvider = FactoryUtil.getHandleTranslateProvider(generateStepEnum.getServiceName());
      sqlTranslatorProvider.doExecute(this.get());
      long end = System.currentTimeMillis();
      log.info("End execute generate step {} , desc is {} ,serviceName is {} ,modelId is {} ,cost time is {}", generateStepEnum.getSort(), generateStepEnum.getDesc(), generateStepEnum.getServiceName(), generateSqlContext.getDataModel().getId(), (end - start));
    }
  }

  /**
   * Implementations supply the ordered steps that forExecute runs.
   */
  protected abstract List<BasicGenerateStepService> getStepServices();

  /**
   * Neutral defaults for dialect hooks: no keyword prefix, type code 0, and empty SQL for paging
   * and for measure wheres.
   */
  @Override
  public String keywordPrefix() {
    return "";
  }

  @Override
  public Integer transFieldType(String fieldType) {
    return 0;
  }

  @Override
  public String createQuerySqlWithLimit(String sql, boolean isPageEnable, Integer offset, Integer limit) {
    return "";
  }

  @Override
  public String getMeasureWheres(PlaygroundMeasureField measureField, String originField, String fieldAlias) {
    return "";
  }


  /**
   * sql rule translate,always return SQLFragment
   *
   * @param playgroundQuery PlaygroundQuery
   * @param dataModel       DataModel
   * @return SQLFragment
   */
  public SQLFragment sqlTranslate(PlaygroundQuery playgroundQuery, DataModel dataModel) {
    // A fresh TranslateConfig supplies the default params, filters, fixed conditions, permissions
    // and empty-query flag.
    return sqlTranslate(playgroundQuery, dataModel, new TranslateConfig());
  }

  /**
   * sql rule translate,always return SQLFragment
   *
   * @param playgroundQuery playgroundQuery
   * @param dataModel       dataModel
   * @param translateConfig translateConfig
   * @return SQLFragment
   */
  public SQLFragment sqlTranslate(PlaygroundQuery playgroundQuery, DataModel dataModel, TranslateConfig translateConfig) {
    // The thread's existing context is reused, so values that earlier steps on this thread set and
    // that are not overwritten below carry over into this translation.
    GenerateSqlContext generateSqlContext = get();
    // the model's dialect translates, also when called directly on a thread that translated before
    generateSqlContext.setDsType(dataModel.getDsType());
    generateSqlContext.setTranslatorProvider(ProviderFactory.getQueryProvider(dataModel.getDsType()));
    generateSqlContext.setPlaygroundQuery(playgroundQuery);
    generateSqlContext.setDataModel(dataModel);
    generateSqlContext.setParams(translateConfig.getParams());
    generateSqlContext.setOtherFilter(translateConfig.getOtherFilter());
    generateSqlContext.setFixedConditions(translateConfig.getFixedConditions());
    generateSqlContext.setPermissionsObj(translateConfig.getPermissionsObj());
    generateSqlContext.setEnableEmptyQuery(translateConfig.isEnableEmptyQuery());
    this.set(generateSqlContext);
    // Once all steps have run, the fragment is read from the context object held here.
    forExecute(generateSqlContext);
    return generateSqlContext.getSqlFragment();
  }


  /**
   * sql rule translate and execute
   *
   * @param playgroundQuery PlaygroundQuery
   * @param dataModel       DataModel
   * @param ds              DataSource
   * @return execute result
   */
  public Object sqlTranslateAndExecute(PlaygroundQuery playgroundQuery, DataModel dataModel, DataSource ds) {
    // The default returns null; CommonSqlTranslatorProvider overrides it to translate and then
    // execute.
    return null;
  }

  /**
   * sql rule translate and execute
   *
   * @param playgroundQuery playgroundQuery
   * @param dataModel       dataModel
   * @param translateConfig translateConfig
   * @param ds              ds
   * @return execute result
   */
  public Object sqlTranslateAndExecute(PlaygroundQuery playgroundQuery, DataModel dataModel, TranslateConfig translateConfig, DataSource ds) {
    SQLFragment sqlFragment = sqlTranslate(playgroundQuery, dataModel, translateConfig);
    return sqlExecute(sqlFragment, ds);
  }


  /**
   * translate a detail query built from the given fields
   *
   * @param dataModel
   * @param fields
   * @return
   */
  public SQLFragment sqlTranslate(DataModel dataModel, List<String> fields) {
    log.info("SqlTranslator sqlTranslateSql use fields!");

    // Each field becomes a dimension with no date granularity and is shown under its own name;
    // paging is off and the query is marked as a detail query. For fields t1__a and t1__b the
    // query gets two dimensions and maps t1__a to t1__a and t1__b to t1__b. A repeated field adds
    // another dimension but keeps a single mapping.
    PlaygroundQuery playgroundQuery = new PlaygroundQuery();
    List<PlaygroundDimensionField> playgroundDimensionFields = Lists.newArrayList();

    Map<String, String> showFieldMap = Maps.newHashMap();

    fields.forEach(x ->
        {
          PlaygroundDimensionField playgroundDimensionField = new PlaygroundDimensionField();
          playgroundDimensionField.setField(x);
          playgroundDimensionField.setDateGranularity(DateGranularityEnum.NULL);
          playgroundDimensionFields.add(playgroundDimensionField);

          showFieldMap.putIfAbsent(x, x);
        }
    );

    playgroundQuery.getPage().setEnable(false);
    playgroundQuery.setModelId(dataModel.getId());
    playgroundQuery.setDimensions(playgroundDimensionFields);
    playgroundQuery.setShowFieldsMapping(showFieldMap);
    playgroundQuery.setDataType(Constants.DETAIL_GROUND);

    return sqlTranslate(playgroundQuery, dataModel);
  }

  public SQLFragmentResult sqlExecute(SQLFragment sqlFragment, DataSource ds) {
    // The default returns null; execution is left to subclasses.
    return null;
  }

  protected String handlerTenantSidTable(List<String> nodes, ModelTableTree modelTableTree) {
    // Searches the table tree depth-first, parent before children and children in list order, and
    // returns the code of the first node whose code is in nodes, or null when none matches. Every
    // visited node must have a non-null children list.
    String res = null;
    if (nodes.contains(modelTableTree.getCode())) {
      return modelTableTree.getCode();
    }
    for (int i = 0; i < modelTableTree.getChildren().size(); i++) {
      res = handlerTenantSidTable(nodes, modelTableTree.getChildren().get(i));
      if (StringUtils.isNotEmpty(res)) {
        return res;
      }
    }
    return res;
  }


  //获取field在源数据库中 select sql  字段 转译的 逻辑
  @Override
  public String getOriginField(String field) {
    // Computed fields take priority: their stored SQL is returned as is, with no prefix, alias or
    // keyword handling.
    String keywordPrefix = get().getKeywordPrefix();
    Map<String, PlaygroundComputedField> computedFieldMap = get().getComputedFieldMap();
    if (computedFieldMap != null && computedFieldMap.containsKey(field)) {
      return computedFieldMap.get(field).getSql();
    }
    // Other names must contain __, or indexing split[1] throws. With t1__order, a double-quote
    // keyword prefix, no alias and order listed as a keyword, the result is "t1".[order]; in
    // t1__a__b only the a segment is used.
    String[] split = field.split("__");
    String table = split[0];
    String orgField = split[1];
    log.info("getOriginField:::{},{}", table, orgField);
    orgField = getQueryFieldAlias(table, orgField);
    //防止与数据库关键字冲突
    String replace = dbKeywordReplace(orgField);
    return String.format("%s%s%s.%s", keywordPrefix, split[0], keywordPrefix, replace);
  }

  public String getQueryFieldAlias(String table, String field) {
    log.info("getQueryFieldAlias:::{},{}", table, field);
    // The field comes back unchanged when its table has no alias map, an empty one, or no alias
    // for the field. An alias such as t2__code keeps its second __-separated segment, giving code;
    // an alias that starts with __ is returned whole, because indexOf must be above zero.
    Map<String, String> queryFieldAliasMap = get().getQueryFieldAliasMap().get(table);
    String aliases = null;
    if (queryFieldAliasMap != null) {
      aliases = queryFieldAliasMap.get(field);
    }
    if (queryFieldAliasMap != null && !queryFieldAliasMap.isEmpty()) {
      log.info("getQueryFieldAlias  aliases:::,{},{},{}", table, field, aliases);
      if (StringUtils.isEmpty(aliases)) {
        return field;
      } else if (aliases.indexOf("__") > 0) {
        aliases = aliases.split("__")[1];
      }
      return aliases;
    } else {
      return field;
    }
  }

  // 防止与数据库关键字冲突
  public String dbKeywordReplace(String field) {
    log.info("dbKeywordReplace....{},{}", field, get().getDsType());
    // Keywords come from the list for the context's data source type. The match ignores case and
    // wraps the whole name in square brackets, so Order becomes [Order]; once it is wrapped no
    // other keyword can match, so a name is bracketed at most once. Blank names, and types with no
    // keyword list, pass through unchanged.
    List<String> dsKeywordList = Constants.dsKeywordMap.get(get().getDsType());
    if (StringUtils.isNotBlank(field) && !CollectionUtils.isEmpty(dsKeywordList)) {
      String result = field;
      for (String word : dsKeywordList) {
        if (org.apache.commons.lang3.StringUtils.equals(result.toLowerCase(), word.toLowerCase())) {
          result = result.replace(result, "[" + result + "]");
        }
      }
      return result;
    } else {
      return field;
    }

  }

  /**
   * 获取用户没有权限的字段列表
   *
   * @param permissionsObj
   * @return
   */
  public List<String> getUserNotAllowFieldList(PermissionsObj permissionsObj) {
    // Superadmins are restricted on no columns; everyone else gets the stored column permission
    // list.
    if (!permissionsObj.getSuperadmin()) {
      return permissionsObj.getColPermission();
    }
    return Collections.emptyList();
  }
}
