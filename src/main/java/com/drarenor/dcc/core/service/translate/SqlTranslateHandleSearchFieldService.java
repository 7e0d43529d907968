/*
 * Builds the SELECT column lists and measure-level conditions for a query, then removes the
 * columns the user may not see. handle treats query data type 1 as grouped mode and turns the
 * dimensions into xFields. preprocessMeasure then fills yFields and yWheres: in grouped mode from
 * the measures and having filters; otherwise from primary-key columns for the hierarchical show
 * type, and from main-table primary keys added to the shared queryFields list for paging.
 * handlerColumnPermissions runs last, because it filters and renumbers the finished lists, and the
 * results are set on the context.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PermissionsObj;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundDimensionField;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundMeasureField;
import com.drarenor.dcc.core.entity.query.PlaygroundPage;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.util.JSONUtils;
import com.drarenor.dcc.core.util.StringUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理查询字段
 *
 */
public class SqlTranslateHandleSearchFieldService extends CommonSqlTranslatorProvider {
    private static final Logger log = LoggerFactory.getLogger(SqlTranslateHandleSearchFieldService.class);

    String ADMIN_ROLE = "superadmin";

    @Override
    protected Object execute(GenerateSqlContext context) {
        return handle(context);
    }

    public GenerateSqlContext handle(GenerateSqlContext context) {

        PlaygroundQuery playgroundQuery = context.getPlaygroundQuery();
        Map<String, PlaygroundComputedField> computedFieldMap = context.getComputedFieldMap();
        DataModel dataModel = context.getDataModel();
        // 显示字段映射
        Map<String, String> showFieldsMapping = playgroundQuery.getShowFieldsMapping();
        log.info("Show field mapping:::{}", JSONUtils.toJson(showFieldsMapping));
        //数据类型为1时分组
        boolean isGroupBy = playgroundQuery.getDataType() == 1;

        context.setIsGroupBy(isGroupBy);
        String keywordPrefix = context.getKeywordPrefix();
        String dsType = context.getDsType();
        Map<String, Map<String, ModelField>> modelFieldMap = context.getModelFieldMap();


        //对x轴的字段进行处理
        List<SQLObj> xFields = new ArrayList<>();
        List<PlaygroundDimensionField> dimensions = playgroundQuery.getDimensions();
        preprocessDimension(dimensions, computedFieldMap, showFieldsMapping, keywordPrefix, xFields, dsType, modelFieldMap, isGroupBy);

        //对y轴的字段进行处理
        List<SQLObj> yFields = new ArrayList<>();
        List<String> yWheres = new ArrayList<>();
        preprocessMeasure(playgroundQuery, dataModel, isGroupBy, computedFieldMap, showFieldsMapping, keywordPrefix, yFields, dsType, modelFieldMap, yWheres, context.getQueryFields(), context.getModelTablePathMap());
        // Must run after both lists are complete, because it removes entries from each and
        // renumbers the x fields.
        handlerColumnPermissions(xFields, yFields, playgroundQuery.getReversedShowFieldsMapping(), context.getPermissionsObj(), keywordPrefix);
        log.info("HandleSearchFieldService handlerColumnPermissions x y :{},{}", JSONObject.toJSONString(xFields), JSONObject.toJSONString(yFields));
        context.setXFields(xFields);
        context.setYFields(yFields);
        context.setYWheres(yWheres);
        return context;
    }

    /**
     * 对列权限进行处理
     *
     * @param xFields
     * @param yFields
     * @param reversedShowFieldsMapping
     * @param permissionsObj
     * @param keywordPrefix
     */
    private void handlerColumnPermissions(List<SQLObj> xFields, List<SQLObj> yFields, Map<String, String> reversedShowFieldsMapping, PermissionsObj permissionsObj, String keywordPrefix) {
        // Superadmins skip the column check; everyone else loses every column whose original field
        // is in the not-allowed list.
        if (!permissionsObj.getSuperadmin()) {
            List<String> notAllowFields = getUserNotAllowFieldList(permissionsObj);
            xFields.removeAll(xFields.stream().filter(f -> {
                // The alias is stripped of the keyword prefix and mapped back to its field key.
                // For example, with prefix "`" the alias "`Sales`" becomes "Sales", which the
                // reversed mapping turns into its field key. replaceAll treats the prefix as a
                // regular expression.
                String s = reversedShowFieldsMapping.get(f.getFieldAlias().replaceAll(keywordPrefix, ""));
                return notAllowFields.contains(s);
            }).collect(Collectors.toList()));
            // 下标调整
            for (int i = 0; i < xFields.size(); i++) {
                xFields.get(i).setFieldIndex(i + 1);
            }
            yFields.removeAll(yFields.stream().filter(f -> {
                String s = reversedShowFieldsMapping.get(f.getFieldAlias().replaceAll(keywordPrefix, ""));
                return notAllowFields.contains(s);
            }).collect(Collectors.toList()));
            // Fails with the given message when the permission check leaves no column at all.
            Asserts.fail(xFields.size() + yFields.size() == 0, "数据权限限制之后无可用的查询条件");
        }
    }

    /**
     * 处理度量字段和主键
     *
     * @param playgroundQuery
     * @param dataModelDTO
     * @param isGroupBy
     * @param computedFieldMap
     * @param showFieldsMapping
     * @param keywordPrefix
     * @param yFields
     * @param dsType
     * @param modelFieldMap
     * @param yWheres
     */
    private void preprocessMeasure(PlaygroundQuery playgroundQuery,
                                   DataModel dataModelDTO,
                                   boolean isGroupBy,
                                   Map<String, PlaygroundComputedField> computedFieldMap,
                                   Map<String, String> showFieldsMapping,
                                   String keywordPrefix,
                                   List<SQLObj> yFields,
                                   String dsType,
                                   Map<String, Map<String, ModelField>> modelFieldMap,
                                   List<String> yWheres,
                                   List<String> queryFields,
                                   Map<String, ModelTable> modelTablePathMap
    ) {
        // Measures and having filters are only processed in grouped mode; in detail mode the
        // measures are ignored and only key columns are added.
        if (isGroupBy) {

            List<PlaygroundMeasureField> measures = playgroundQuery.getMeasures();
            if (!CollectionUtils.isEmpty(measures)) {
                for (int i = 0; i < measures.size(); i++) {
                    PlaygroundMeasureField measureField = measures.get(i);
                    String field = measureField.getField();
                    SQLObj sqlObj;
                    //如果是空字段
                    // 如果是计算字段并且是空sql则获取alias、
                    // 如果是普通字段且是空字段 则获取showmapping返回
                    if (!"NULL".equals(measureField.getSql()) && (!computedFieldMap.containsKey(field) || !"NULL".equals(computedFieldMap.get(field).getSql()))) {
                        String originField = doGetOriginField(field);
                        // 名称或数据类型为空时从模型字段补全, 计算字段取计算字段本身的
                        if (StringUtils.isBlank(measureField.getName()) || Objects.isNull(measureField.getDataType())) {
                            String[] split = field.split("__");
                            ModelField fieldDTO = computedFieldMap.containsKey(field) ? BeanUtil.toBean(computedFieldMap.get(field), ModelField.class)
                                    : modelFieldMap.get(split[0]).get(split[1]);
                            if (StringUtils.isBlank(measureField.getName())) {
                                measureField.setName(fieldDTO.getName());
                            }
                            if (Objects.isNull(measureField.getDataType())) {
                                measureField.setDataType(fieldDTO.getDataType());
                            }
                        }
                        // The measure's own alias is passed here, whereas dimensions pass their
                        // field key in this position.
                        sqlObj = doGetMeasureFields(measureField, originField, measureField.getFieldAlias(), showFieldsMapping, computedFieldMap.containsKey(field));
                        yFields.add(sqlObj);

                        // The where is built from the SQLObj just made, so it uses the same
                        // expression and alias as the column; a null result adds no condition.
                        String yWhere = doGetMeasureWheres(measureField, sqlObj.getFieldName(), sqlObj.getFieldAlias());
                        if (yWhere != null) {
                            yWheres.add(yWhere);
                        }
                    } else {
                        // The alias comes from the show-field mapping, falling back to the
                        // measure's SQL text, and is wrapped in the keyword prefix on both sides
                        // ("`Sales`" with prefix "`"); the selected value is the literal NULL.
                        String fieldAlias = showFieldsMapping.getOrDefault(field, measureField.getSql());
                        sqlObj = SQLObj.builder().fieldName("NULL").fieldAlias(keywordPrefix + fieldAlias + keywordPrefix).build();

                        yFields.add(sqlObj);
                    }


                }
            }

            //拼接having条件
            if (!CollectionUtils.isEmpty(playgroundQuery.getHavingFilters())) {
                List<PlaygroundHavingFilter> havingFilters = playgroundQuery.getHavingFilters();
                // Each having group's children get their field type and SQL filled in before
                // doGetHavingWheres turns the group into one clause.
                for (PlaygroundHavingFilter dto : havingFilters) {
                    //having条件中的查询和判断字段(排除常量)
                    List<String> havingFilterFields = new ArrayList<>();
                    //循环having集合
                    dto.getChildren().forEach(havingFilter -> {
                        //获取having条件中的查询字段field(表__字段形式)
                        String havingField = havingFilter.getField();
                        //判断having查询字段是否属于计算字段
                        if (computedFieldMap.containsKey(havingField)) {
                            //获取having查询字段中的compueted字段
                            PlaygroundComputedField computedField = computedFieldMap.get(havingField);
                            //把having查询字段中的compute字段类型放到havingFilter里
                            havingFilter.setFieldType(computedField.getDataType());
                            //把having查询字段中使用到的字段放到havingFilterFields中
                            havingFilterFields.addAll(computedField.getExpressionFields());
                        } else {
                            //having查询字段拆分成表和字段编码
                            String[] split = havingField.split("__");
                            //从modelFieldMap中将having查询字段的数据类型放到havingFilter
                            havingFilter.setFieldType(modelFieldMap.get(split[0]).get(split[1]).getDataType());
                            //把having条件中的数据字段放到havingFilterFields中
                            havingFilterFields.add(havingField);
                        }
                        //生成having的查询值的sql语句表达
                        String fieldSql = doGetOriginField(havingField);
                        //把having的查询值的sql语句表达放到havingfilter里
                        havingFilter.setFieldSql(fieldSql);
                        // Data type 1 means the comparison value is itself a field key, so it also
                        // gets SQL and counts as a used field; other values are constants and are
                        // not recorded.
                        if (havingFilter.getDataType() == 1) {
                            //生成having的判断值得sql语句表达
                            String dataSql = doGetOriginField(havingFilter.getData());
                            //把having的判断值得sql语句表达放到havingfilter里
                            havingFilter.setDataSql(dataSql);
                            //把having条件中的数据字段放到havingFilterFields中
                            havingFilterFields.add(havingFilter.getData());
                        }
                    });


                    // Receives the measure columns built above, which is why having filters are
                    // handled after the measure loop.
                    String yWhere = doGetHavingWheres(dto, yFields);
                    if (StringUtils.isNotBlank(yWhere)) {
                        // Fields used by a having group are added to the query's used fields only
                        // when the group produced a non-blank clause.
                        playgroundQuery.getAllUsedFields().addAll(havingFilterFields);
                        yWheres.add(yWhere);
                    }
                }
            }

        } else {
            //分层格式
            if (Objects.equals(playgroundQuery.getShowType(), 2)) {
                List<SQLObj> objs = new ArrayList<>();
                // Each distinct table prefix of queryFields, for example "orders" from
                // "orders__amount", is looked up in modelTablePathMap, and every primary-key field
                // of that table becomes a column.
                queryFields.stream()
                        .map(s -> s.split("__")[0])
                        .distinct()
                        .forEach(table -> {
                            ModelTable modelTableDTO = modelTablePathMap.get(table);
                            modelTableDTO
                                    .getFields()
                                    .stream()
                                    .filter(s -> Objects.equals(s.getPrimaryKey(), 1))
                                    .forEach(s -> {
                                        String path = modelTableDTO.getPath();
                                        // The alias is the keyword prefix with "*" inserted after
                                        // its first character, then "path__code" and the prefix
                                        // again. With prefix "`", path "t1" and code "id", the
                                        // alias is "`*t1__id`" and the column is "`t1`.id".
                                        // keywordPrefix must have at least one character, or
                                        // insert throws.
                                        StringBuilder sb = new StringBuilder(keywordPrefix);
                                        sb.insert(1, "*");
                                        sb.append(path).append("__").append(s.getCode()).append(keywordPrefix);
                                        String code = keywordPrefix + path + keywordPrefix + "." + s.getCode();
                                        SQLObj obj = SQLObj.builder().fieldName(code).fieldAlias(sb.toString()).build();
                                        objs.add(obj);
                                    });
                        });

                // Fails when none of the queried tables has a primary key.
                Asserts.fail(objs.isEmpty(), "数据格式为分层时,表必须要有主键");
                yFields.addAll(objs);
            }

            // 拼接主表主键字段查询字段
            PlaygroundPage page = playgroundQuery.getPage();
            // For paging type 1, each table of type TABLE_ONE adds its first primary-key field as
            // "code__fieldCode" to queryFields, the list shared through the context, so later
            // steps select it. Unlike the hierarchical branch, this uses the table code and not
            // its path.
            if (page.isEnable() && Objects.equals(page.getPageType(), 1)) {
                //获取主表(type为1)及其第一个主键字段
                List<ModelTable> tables = dataModelDTO.getTables().stream()
                        .filter(table -> Objects.equals(table.getType(), ModelEnum.TABLE_ONE.getValue()))
                        .collect(Collectors.toList());
                List<String> mainTableFields = Lists.newArrayList();
                tables.forEach(x -> {
                    String table = x.getCode();
                    List<ModelField> fields =
                            x.getFields()
                                    .stream()
                                    .filter(s -> Objects.equals(s.getPrimaryKey(), 1))
                                    .collect(Collectors.toList());

                    if (CollectionUtil.isNotEmpty(fields)) {
                        mainTableFields.add(table + "__" + fields.get(0).getCode());
                    }
                });
                // Fails when no main table has a primary key.
                Asserts.fail(mainTableFields.isEmpty(), "缺乏主实体主键字段");
                queryFields.addAll(mainTableFields);
            }


        }
    }

    /**
     * 处理维度字段
     *
     * @param dimensions
     * @param computedFieldMap
     * @param showFieldsMapping
     * @param keywordPrefix
     * @param xFields
     * @param dsType
     * @param modelFieldMap
     * @param isGroupBy
     */
    private void preprocessDimension(List<PlaygroundDimensionField> dimensions,
                                     Map<String, PlaygroundComputedField> computedFieldMap,
                                     Map<String, String> showFieldsMapping,
                                     String keywordPrefix,
                                     List<SQLObj> xFields,
                                     String dsType, Map<String,
            Map<String, ModelField>> modelFieldMap,
                                     boolean isGroupBy
    ) {
        if (!CollectionUtils.isEmpty(dimensions)) {
            for (int i = 0; i < dimensions.size(); i++) {
                PlaygroundDimensionField dimensionField = dimensions.get(i);
                String field = dimensionField.getField();
                SQLObj xFieldObj;
                //如果是空字段
                // 如果是计算字段并且是空sql则获取alias、
                // 如果是普通字段且是空字段 则获取showmapping返回
                if (!"NULL".equals(dimensionField.getSql()) && (!computedFieldMap.containsKey(field) || !"NULL".equals(computedFieldMap.get(field).getSql()))) {
                    String originField = doGetOriginField(field);
                    log.info("get originField::{}", originField);
                    // Only missing names and data types are filled in; values already set are
                    // kept.
                    if (StringUtils.isBlank(dimensionField.getName()) || Objects.isNull(dimensionField.getDataType())) {
                        String[] split = field.split("__");
                        // 计算字段取计算字段本身的名称和数据类型
                        ModelField fieldDTO = computedFieldMap.containsKey(field) ? BeanUtil.toBean(computedFieldMap.get(field), ModelField.class)
                                : modelFieldMap.get(split[0]).get(split[1]);
                        if (StringUtils.isBlank(dimensionField.getName())) {
                            dimensionField.setName(fieldDTO.getName());
                        }
                        if (Objects.isNull(dimensionField.getDataType())) {
                            dimensionField.setDataType(fieldDTO.getDataType());
                        }
                    }
                    xFieldObj = doGetDimensionField(dimensionField, originField, field, showFieldsMapping, computedFieldMap.containsKey(field), isGroupBy);
                    // The index follows the dimension's position and counts NULL placeholders, so
                    // the first dimension gets 1.
                    xFieldObj.setFieldIndex(i + 1);
                    // The group expression is the column's own SQL expression, so grouping uses
                    // the same text as the select list.
                    xFieldObj.setFieldGroup(xFieldObj.getFieldName());
                    xFields.add(xFieldObj);
                } else {
                    String fieldAlias = showFieldsMapping.getOrDefault(field, dimensionField.getSql());
                    xFieldObj = SQLObj.builder().fieldName("NULL").fieldAlias(keywordPrefix + fieldAlias + keywordPrefix).build();


                    xFieldObj.setFieldIndex(i + 1);
                    // NULL placeholders keep their index but get no group expression.
                    xFieldObj.setFieldGroup(null);
                    xFields.add(xFieldObj);
                }
            }
        }
        // Logged after missing names and data types have been filled in on the dimensions.
        log.info(" generateSql dimensions:{}", JSONObject.toJSONString(dimensions));
    }


}
