/*
 * Builds the join part of a generated query, the base SQL, from a data model. The table paths are
 * taken from the query's field keys, or from every model table when the strong-relationship flag
 * is 1, and the main table is sorted to the front. Each model link becomes a Graph edge that
 * carries an optional extra join condition. Tables of the query type are first compiled into their
 * own SELECT through a nested generateSql call. Graph then renders the join string from the nodes,
 * edges and sub-query SQL, and the result is stored on the context; a blank result fails.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.bean.BeanUtil;

import com.drarenor.dcc.core.GenerateSqlExecute;
import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelLink;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.DataQueryInclude;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLTranslateVo;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.service.impl.Graph;
import com.drarenor.dcc.core.util.JSONUtils;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlTranslateBaseSqlService extends CommonSqlTranslatorProvider {

    private static final Logger log = LoggerFactory.getLogger(SqlTranslateBaseSqlService.class);


    /**
     * This singleton runs the nested SQL generation for query-type tables in getQueryTableSql.
     */
    private GenerateSqlExecute generateSqlExecute = GenerateSqlExecute.getInstance();


    @Override
    protected Object execute(GenerateSqlContext context) {
        // Returns the same context object, now carrying the base SQL.
        return handle(context);
    }


    private GenerateSqlContext handle(GenerateSqlContext context) {
        DataModel dataModel = context.getDataModel();
        List<String> queryFields = context.getQueryFields();
        PlaygroundQuery playgroundQuery = context.getPlaygroundQuery();
        // Appends to the list held by the context itself, so later steps reading getQueryFields
        // see these fields too. Duplicates are only removed when the node list is derived below.
        queryFields.addAll(playgroundQuery.getAllUsedFields());
        List<ModelLink> links = dataModel.getLinks();
        List<ModelTable> tables = dataModel.getTables();
        // The main table is the first table whose type equals TABLE_ONE. When there is none, the
        // node ordering below is skipped.
        Optional<ModelTable> mainTableOptional = tables.stream()
                                                       .filter(table -> Objects.equals(table.getType(), ModelEnum.TABLE_ONE.getValue()))
                                                       .findFirst();
        Graph graph = new Graph();
        // Every link becomes an edge. filterSql is null when the link has no usable filter, and
        // otherwise it is a condition already prefixed with the link's logical operator.
        links.forEach(link -> {
            String filterSql = handlerLinkFilterSql(link.getFilter(), link.getLogical(), context.getModelFieldMap());
            graph.addEdge(link.getSourcePath(),
                          link.getSourceField(),
                          link.getTargetPath(),
                          link.getTargetField(),
                          link.getUnionType(),
                          filterSql);
        });
        // Field keys have the form table__field, so the part before the first "__" is the table
        // path; for example, "t1__amount" gives "t1".
        List<String> nodes = queryFields.stream().map(s -> s.split("__")[0]).distinct().collect(Collectors.toList());
        //开启强关联 必须使用全部表
        if (1 == dataModel.getStrongRelationship()) {
            // With a strong relationship, every table path of the model is joined, even one that
            // no field uses.
            nodes = dataModel.getTables().stream().map(s -> s.getPath()).distinct().collect(Collectors.toList());
        }

        if (mainTableOptional.isPresent()) {
            ModelTable modelTableDTO = mainTableOptional.get();
            // Only the main path is moved. Collections.sort is stable, so the other nodes keep
            // their order; for example, [b, main, c] becomes [main, b, c].
            Collections.sort(nodes, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    if (s1.equals(modelTableDTO.getPath()) && !s2.equals(modelTableDTO.getPath())) {
                        return -1;
                    }

                    if (!s1.equals(modelTableDTO.getPath()) && s2.equals(modelTableDTO.getPath())) {
                        return 1;
                    }
                    return 0;

                }
            });
        }
        // This map is created empty here and passed to the graph as it is.
        Map<String, String> dbNameMap = new HashMap<>();
        // Before joining, each node that is a query-type table is compiled to its own SELECT by
        // getQueryTableSql. The graph receives these SQL strings and the field alias map through
        // dataQueryInclude.
        log.info("SqlGenerateService join sql getPlaygroundJoinSQL...");
        //nodes是所有用到的表，这些表中有些时查询型表或者视图类型，这里做判断和转化，并使用额外字段包装
        DataQueryInclude dataQueryInclude = getQueryTableSql(nodes,
                                                             playgroundQuery.isCheckSubMapping(),
                                                             mainTableOptional,
                                                             dataModel);
        log.info("SqlGenerateService join sql nodes::{}", nodes);
        //关联嵌套sql和基础表
        String sqlJoinString = graph.getPlaygroundJoinSQL(nodes,
                                                          dbNameMap,
                                                          context.getKeywordPrefix(),
                                                          context.getComputedFieldMap(), context.getDsType(), dataQueryInclude,
                                                          dataModel.getTableAliasMap());
        // A blank join string means the graph produced no join for these nodes, and this is
        // reported through Asserts.fail.
        if (StringUtils.isBlank(sqlJoinString)) {
            Asserts.fail("路径未找到");
        }
        context.setBaseSql(sqlJoinString);
        return context;
    }


    /**
     * 处理link中的过滤sql
     *
     * @param filter
     * @param logical
     * @param modelFieldMap
     * @return
     */
    private String handlerLinkFilterSql(PlaygroundFilter filter,
                                        String logical,
                                        Map<String, Map<String, ModelField>> modelFieldMap) {
        // Returns null when there is no filter, or when the filter has a blank left value and no
        // children; the edge then carries no extra condition.
        if (null == filter) {
            return null;
        }
        if (StringUtils.isBlank(filter.getLeftValue()) && filter.getChildren().isEmpty()) {
            return null;
        }
        Map<String, PlaygroundBaseField> filterFieldMap = getFilterFields(filter, null);
        // Each filter field key is rebuilt with its SQL from getOriginField and its data type from
        // modelFieldMap[table][field]. put only replaces the value of a key already present, so
        // the key set being iterated does not change. Keys without "__" are logged and left as
        // they are.
        for (String key : filterFieldMap.keySet()) {
            try {
                String[] split = key.split("__");
                if (!Objects.isNull(split) && split.length >= 2) {
                    PlaygroundBaseField playgroundBaseField = new PlaygroundBaseField();
                    playgroundBaseField.setSql(getOriginField(key));
                    playgroundBaseField.setField(key);
                    playgroundBaseField.setDataType(modelFieldMap.get(split[0]).get(split[1]).getDataType());
                    filterFieldMap.put(key, playgroundBaseField);
                } else {
                    log.error("SqlGenService handlerLinkFilterSql key is {}", key);
                }
            } catch (Exception e) {
                log.error("SqlGenService handlerLinkFilterSql ksy is {}, keys is {}, modelFieldMap get is {} ", key,
                          filterFieldMap.keySet(), modelFieldMap.get(key.split("__")[0]));
                log.error(" modelFieldMap is {} ", JSONUtils.toJson(modelFieldMap));
                throw e;
            }
        }
        String wheres = getCustomFilterWhere(filter, filterFieldMap, null, null);
        // The logical word is upper-cased and put in front of the condition; for example, logical
        // "and" with the condition x = 1 gives " AND x = 1 ".
        return null != wheres ? String.format(" %s %s ", logical.toUpperCase(), wheres) : null;
    }


    private List<String> getQueryTable(DataModel dataModel) {
        // Query-type tables are those whose type matches the TABLE_FIVE value, and their paths are
        // what getQueryTableSql compares against the node list.
        List<String> queryTables = dataModel.getTables().stream().filter(d -> d.getType() == ModelEnum.TABLE_FIVE.getValue()).map(t -> t.getPath()).collect(Collectors.toList());
        log.info("join sql but query table:::{},{}", dataModel.getId(), JSONUtils.toJson(queryTables));
        return queryTables;
    }


    /**
     * 获取子查询
     *
     * @param queryPath
     * @return
     */
    private PlaygroundQuery getIncludePlaygroundQuery(String queryPath,
                                                      Optional<ModelTable> mainTableOptional) {
        // The query code is looked up from the path. Setting the result type to "sql" asks the
        // nested generation for SQL text; a missing query stays null, and the caller rejects it.
        String queryCode = getQueryCode(queryPath);
        PlaygroundQuery playgroundQuery = generateDataService.getDataQuery(queryCode);
        Optional.ofNullable(playgroundQuery).ifPresent(p -> p.setResultType("sql"));
        return playgroundQuery;
    }

    private String getQueryCode(String queryPath) {
        String queryCode = queryPath;
        // The split is on a literal dot, and the last segment is kept; for example, "a.b.q1" gives
        // "q1", while a path without a dot is returned whole.
        String[] pathParts = queryPath.split("\\.");
        if (pathParts.length >= 1) {
            queryCode = pathParts[pathParts.length - 1];
        }
        return queryCode;
    }


    /**
     * 获取 包含的子查询sql
     *
     * @param nodes
     * @param checkSubMapping
     * @param mainTableOptional
     * @param dataModel
     * @return
     */
    private DataQueryInclude getQueryTableSql(List<String> nodes,

                                              boolean checkSubMapping,
                                              Optional<ModelTable> mainTableOptional,
                                              DataModel dataModel) {
        DataQueryInclude result = new DataQueryInclude();
        List<String> queryTable = getQueryTable(dataModel);
        // A model with no query-type tables returns an empty include, and no nested generation
        // runs.
        if (queryTable.isEmpty()) {
            return result;
        }
        Map<String, String> querySqls = new HashMap<>();
        GenerateSqlContext generateSqlContext = new GenerateSqlContext();
        // The context returned by get() is copied before the nested generation runs and restored
        // with set afterwards, so the outer translation carries on with its own state.
        BeanUtil.copyProperties(get(), generateSqlContext);

        // Only nodes that are query-type tables are compiled, and the order of the nodes is kept.
        nodes.stream().forEach(n -> {
            if (queryTable.contains(n)) {
                PlaygroundQuery playgroundQuery = getIncludePlaygroundQuery(n, mainTableOptional);
                // A path whose query cannot be found fails, and the message names that path.
                Asserts.fail(null == playgroundQuery, "子查询不存在：" + n);
                // With checkSubMapping, the stored query is replaced by the result of
                // getPlaygroundQuery before its model is loaded.
                if (checkSubMapping) {
                    log.info("get sub query playground real::{}", playgroundQuery.getModelId());
                    playgroundQuery = generateDataService.getPlaygroundQuery(playgroundQuery);
                }
                // The sub-query's own model is loaded by its model id and path, and its data
                // source goes into the nested request.
                DataModel dataModelQuery = generateDataService.getDataModel(playgroundQuery.getModelId(), n);
                SQLTranslateVo sqlTranslateVo = SQLTranslateVo.builder().playgroundQuery(playgroundQuery).dataModel(dataModelQuery).ds(dataModelQuery.getDataSource()).build();
                SQLFragment sqlFragment = generateSqlExecute.generateSql(sqlTranslateVo);
                // A null fragment is skipped, so that path gets no SQL entry.
                if (Optional.ofNullable(sqlFragment).isPresent()) {
                    querySqls.put(n, sqlFragment.getSelectSql());
                }
            }
        });
        this.set(generateSqlContext);
        result.setQuerySqls(querySqls);
        // This is read after the restore, so the alias map comes from the restored context.
        result.setQueryFieldAliasMap(get().getQueryFieldAliasMap());
        return result;
    }


}
