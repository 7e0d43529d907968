/*
 * Models tables as an undirected graph whose edges carry the join columns, the join type and an
 * optional extra filter for each pair of tables, and turns an ordered list of tables into a
 * FROM/JOIN clause. addEdge must be called for each relation before any join is built; it fills
 * links, filterSqlMap and adjList in both directions. The builders first check that each
 * consecutive pair of nodes is connected. They then take the shortest simple path found by
 * depth-first search and append one JOIN for each table along it that has not been joined yet. If
 * any pair is unconnected, the result is an empty string.
 */
package com.drarenor.dcc.core.service.impl;

import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.query.DataQueryInclude;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Graph {
    private static final Logger log = LoggerFactory.getLogger(Graph.class);

    /**
     * Count of distinct tables in adjList. It sizes the visited arrays of every search, and each
     * addEdge call updates it.
     */
    private int V = 0; // Number of vertices
    /**
     * Maps "source.target" to {source columns, target columns, join type}. The columns are
     * comma-separated and matched by position.
     */
    private final Map<String,String[]> links = new HashMap<>();
    private final Map<String, Set<String>> adjList = new HashMap<>(); // 存储相邻的顶点
    /**
     * Uses the same keys as links. The value is extra SQL appended after the ON conditions, or an
     * empty string when there is none.
     */
    private final Map<String,String> filterSqlMap = new HashMap<>();

    /**
     * @param source 表.字段
     * @param target 表.字段
     */
    public void addEdge(String source, String target) {
        // The table is the part before the first dot and the column is the part after it, so
        // "orders.user_id" gives table orders and column user_id. No join type or filter is
        // stored, which fits getSQLJoinString because it never reads the join type.
        String[] sourceStr=source.split("\\.");
        String[] targetStr=target.split("\\.");
        String sourceTbl = sourceStr[0];
        String sourceFld= sourceStr[1];
        String targetTbl= targetStr[0];
        String targetFld= targetStr[1];
        addEdge(sourceTbl,sourceFld,targetTbl,targetFld,null,null);
    }

    /**
     * @param sourceTbl 第一个表
     * @param sourceFld 第一个表的字段
     * @param targetTbl 第二个表
     * @param targetFld 第二个表的字段
     * @param unionType 关联关系类型:1:1,1:N,N:1,N:N
     * @param filterSql 关联表查询的限制条件,通常为空、''、字段
     */
    public void addEdge(String sourceTbl, String sourceFld,String targetTbl,String targetFld,String unionType,String filterSql ) {
        // The reverse entry gets the mirrored join type, so joining from either side keeps the
        // same rows. For example, '1:N' is stored under "a.b" and 'right' under "b.a".
        String reverseUnionType = reverseUnionType(unionType);
        links.put(sourceTbl+"."+targetTbl ,new String[]{sourceFld,targetFld,unionType});//不管方向，都会添加到links，减少无向图证明两个点是否有path的难度
        // The reverse entry swaps the column lists, so index i still pairs the same two columns
        // when the edge is walked from the other table.
        links.put(targetTbl+"."+sourceTbl,new String[]{targetFld,sourceFld,reverseUnionType});

        // A null filter is stored as an empty string, so the builders can append it without ever
        // writing "null" into the SQL.
        filterSqlMap.put(sourceTbl+"."+targetTbl,null!=filterSql? filterSql:"");
        filterSqlMap.put(targetTbl+"."+sourceTbl,null!=filterSql? filterSql:"");
        adjList.computeIfAbsent(sourceTbl, k -> new HashSet<>()).add(targetTbl);
        adjList.computeIfAbsent(targetTbl, k -> new HashSet<>()).add(sourceTbl);
        // Adding the same pair again overwrites its columns, join type and filter. V changes only
        // when a new table appears.
        V = adjList.size();
    }

    /**
     * 动态调整表关联关系
     * @param unionType
     * @return unionType
     */
    private String reverseUnionType(String unionType){
        // Null, '1:1' and any unknown value all fall back to 'inner', which is symmetric.
        if (unionType == null) {
            return "inner";
        }
        switch (unionType) {
            case "inner":
                return "inner";
            case "1:N":
            case "left":
                return "right";
            case "N:1":
            case "right":
                return "left";
            case "N:N":
            case "full":
                return "full";
            default:
                return "inner";
        }
    }


    /**
     * Accepts both the cardinality form ('1:N') and the join-word form ('left'), because reverse
     * edges are stored in the join-word form. Unknown values become INNER JOIN.
     */
    private String convertUnionTypeToSQL(String unionType) {
        switch (unionType) {
            case "1:1":
            case "inner":
                return " INNER JOIN ";
            case "1:N":
            case "left":
                return "  LEFT JOIN ";
            case "N:1":
            case "right":
                return " RIGHT JOIN ";
            case "N:N":
            case "full":
                return "  FULL JOIN ";
            default:
                return " INNER JOIN "; // 默认使用内連接
        }
    }

    /**
     * 获得平台查询的语句
     *
     * @param nodes
     * @param dbNameMap
     * @param keywordPrefix
     * @param tableAliasMap 表路径 -> 表编码, 有则用编码作表名
     * @return
     */
    public String getPlaygroundJoinSQL(List<String> nodes, Map<String, String> dbNameMap, String keywordPrefix, Map<String,PlaygroundComputedField> computedFieldMap, String dsType,DataQueryInclude dataQueryInclude, Map<String, String> tableAliasMap) {
        // Builds the FROM-clause body for a query. Each table is written as an optional database
        // prefix, then either its name or a subquery taken from querySqls, then its quoted alias.
        // Join conditions may use computed-field SQL or column aliases from dataQueryInclude.
        log.info("getPlaygroundJoinSQL...{},{},{},{},{},{}",JSONObject.toJSONString(nodes),
                JSONObject.toJSONString(dbNameMap),keywordPrefix,JSONObject.toJSONString(computedFieldMap),
                dsType,JSONObject.toJSONString(dataQueryInclude.getQuerySqls()));
        StringBuilder sb = new StringBuilder();
        boolean hasRelationship = true;
        // Checks connectivity before writing anything. The first unconnected pair stops the check
        // and makes the whole result empty.
        for (int i = 0; i < nodes.size() - 1; i++) {
            String start = nodes.get(i);
            String end = nodes.get(i + 1);
            if (!hasPath(start, end)) {//证明不是连通图，不需要再继续
                log.error("Graph has no path:{},{} , links is {}, adjust is {}", start, end,
                        JSONUtils.toJson(links), JSONUtils.toJson(adjList));
                hasRelationship = false;
                break;
            }
        }
        if       (hasRelationship) {
            String startNode = nodes.get(0);
            String startNodeDbName = dbNameMap.get(startNode);
            Map<String, String> startNodeMap = getTableAndAlias(startNode, keywordPrefix);
            // When tableAliasMap has no entry for the start node, the table part of its path
            // serves as the name.
            String tableName = getTableName(dsType,startNodeMap.get("table"),MapUtil.getStr(tableAliasMap,startNode,startNodeMap.get("table")),startNodeMap.get("alias"),dataQueryInclude.getQuerySqls());
            sb.append(StringUtils.isBlank(startNodeDbName)?"":startNodeDbName + ".").append(tableName);
            log.info("Graph start sql::{}",sb);
            // 记录已经访问过的节点
            Set<String> visitedNodes = new HashSet<>();
            visitedNodes.add(startNode);

            for (int i = 0; i < nodes.size() - 1; i++) {
                String start = nodes.get(i);
                String end = nodes.get(i + 1);
                // Every simple path between the pair is listed. When several are equally short,
                // the first one found is used.
                List<List<String>> allPaths = findAllPaths(start, end);
                List<String> shortestPath = findShortestPath(allPaths);
                for (int j = 0; j < shortestPath.size() - 1; j++) {
                    String source = shortestPath.get(j);
                    String target = shortestPath.get(j + 1);
                    log.info("source:::target:::{},{}",source,target);
                    if (!visitedNodes.contains(target)) {
                        Map<String,String> sourceNodeMap = getTableAndAlias(source,keywordPrefix);
                        Map<String,String> targetNodeMap = getTableAndAlias(target,keywordPrefix);
                        String[] link = findLink(source, target);
                        String filterSql = findFilterSql(source, target);
                        // Multi-column links produce one condition per position. For example,
                        // {"id,ver","oid,over"} gives ON s.id = t.oid AND s.ver = t.over.
                        String[] sourceFields = link[0].split(",");
                        String[] targetFields =  link[1].split(",");
                        String unionType = link[2];
                        String targetNodeDbName = dbNameMap.get(target);
                        String targetTableName = getTableName(dsType,target,MapUtil.getStr(tableAliasMap,target,targetNodeMap.get("table")),targetNodeMap.get("alias"),dataQueryInclude.getQuerySqls());
                        sb.append(convertUnionTypeToSQL(unionType)).append(StringUtils.isBlank(targetNodeDbName)?"":targetNodeDbName + ".")
                                .append(targetTableName);
                        for (int index = 0; index < sourceFields.length; index++) {
                            if(index ==0){
                                sb.append(" ON ");
                            }else{
                                sb.append(" AND ");
                            }
                            //dbKey 处理
                            String sourceField = dbKeywordReplace(sourceFields[index],dsType);
                            String targetField = dbKeywordReplace(targetFields[index],dsType);

                            log.info("sourceField,targetField:::{},{}",sourceField,targetField);
                            sourceField = getOracleField(dsType, sourceNodeMap.get("table"), sourceField,dataQueryInclude);
                            targetField = getOracleField(dsType, targetNodeMap.get("table"), targetField,dataQueryInclude);
                            // A computed field is keyed by the node path, "__", and the column, as
                            // in "db.orders__amount". When it is found, its SQL replaces
                            // alias.column on that side of the condition.
                            if (null != computedFieldMap && computedFieldMap.size()>0) {
                                if(computedFieldMap.containsKey(sourceNodeMap.get("original") + "__" + sourceField)){
                                    sourceField = computedFieldMap.get(sourceNodeMap.get("original") + "__" + sourceField).getSql();
                                    sb.append(sourceField);
                                }else{
                                    sb.append(sourceNodeMap.get("alias")).append(".").append(sourceField);
                                }
                                sb.append(" = ");
                                if(computedFieldMap.containsKey(targetNodeMap.get("original") + "__" + targetField)){
                                    targetField = computedFieldMap.get(targetNodeMap.get("original") + "__" + targetField).getSql();
                                    sb.append(targetField);
                                }else{
                                    sb.append(targetNodeMap.get("alias")).append(".").append(targetField);
                                }
                                sb.append(" ");
                            }else{
                                sb.append(sourceNodeMap.get("alias")).append(".").append(sourceField).append(" = ").append(targetNodeMap.get("alias")).append(".").append(targetField).append(" ");
                            }
                        }
                        // The edge's extra filter follows all the ON conditions for this edge.
                        sb.append(filterSql);
                        visitedNodes.add(target);
                    }
                }
            }
        }else{
            sb.append("");//没有关联关系
        }
        return sb.toString();
    }

    /**
     * Applies only when dataQueryInclude has both subqueries and column aliases and the table has
     * an entry in that alias map. The column is then replaced by its mapped alias, and for Oracle
     * it is also wrapped in Oracle's keyword prefix. In every other case the column is returned
     * unchanged.
     */
    private String getOracleField(String dsType,String table,String field,DataQueryInclude dataQueryInclude){
            if (MapUtil.isNotEmpty(dataQueryInclude.getQuerySqls()) && MapUtil.isNotEmpty(dataQueryInclude.getQueryFieldAliasMap())) {
                if(dataQueryInclude.getQueryFieldAliasMap().containsKey(table)){
                    log.info("getOracleField:::{},{}",table,field);
                    field=dataQueryInclude.getQueryFieldAliasMap().get(table).get(field);
                    if (DataSourceTypeEnum.oracle.getType().equalsIgnoreCase(dsType)) {
                        String keywordPrefix = DataSourceTypeEnum.oracle.getKeywordPrefix();
                        field = keywordPrefix + field+ keywordPrefix;
                    }
                }
            }
        return field;
    }

    /**
     * 獲得表名或獲得該表名的SQL
     * @param path
     * @param tableName
     * @param alias
     * @param querySqls
     * @return
     */
    private String getTableName(String dsType,String path,String tableName,String alias,Map<String,String> querySqls){
        // A path with an entry in querySqls becomes that subquery in parentheses. Otherwise the
        // name is used without any ~FK~ suffix.
        log.info("getTableName:::{}",tableName);
        if(null !=querySqls&&querySqls.containsKey(path)){
            tableName = "( " + querySqls.get(path)+" )";
        }else{
            tableName= clearTableUniqueSign(tableName);
        }
        StringBuilder sb = new StringBuilder(tableName);
        sb.append(" ");
        // The AS keyword is left out when dsType matches the oracle enum constant's name, ignoring
        // case, because Oracle does not accept AS before a table alias.
        if(!dsType.equalsIgnoreCase(DataSourceTypeEnum.oracle.name())){
            sb.append(" AS ");
        }
        sb.append(alias);
        return sb.toString();
    }


    /**
     * 有外键解决同表方案添加了唯一标识 "TableA~FK~1"
     * 生成Sql 时将 ~FK~ 后截弃, 如有需使用路径型节点不要使用~FK~方案
     */
    private static String clearTableUniqueSign(String tbl) {
        // Example: "TableA~FK~1" gives "TableA". A marker at position 0 is kept, because only an
        // index greater than 0 triggers the cut.
        if (StringUtils.isEmpty(tbl)) {
            return tbl;
        }
        int index = tbl.lastIndexOf("~FK~");
        if (index > 0) return tbl.substring(0, tbl.lastIndexOf("~FK~"));
        return tbl;
    }

    /**
     * Simpler variant of getPlaygroundJoinSQL. Every table gets the dbName prefix and a plain
     * JOIN, there are no aliases, columns are written as table.column, and the stored join type is
     * ignored.
     */
    public String getSQLJoinString(List<String> nodes, String dbName) {
        StringBuilder sb = new StringBuilder();
        boolean hasRelationship = true;
        for (int i = 0; i < nodes.size() - 1; i++) {
            String start = nodes.get(i);
            String end = nodes.get(i + 1);
            if (!hasPath(start, end)) {//证明不是连通图，不需要再继续
                hasRelationship = false;
                break;
            }
        }
        if (hasRelationship) {
            sb.append(dbName).append(".").append(nodes.get(0));
            // 记录已经访问过的节点
            Set<String> visitedNodes = new HashSet<>();
            visitedNodes.add(nodes.get(0));
            for (int i = 0; i < nodes.size() - 1; i++) {
                String start = nodes.get(i);
                String end = nodes.get(i + 1);
                List<List<String>> allPaths = findAllPaths(start, end);
                List<String> shortestPath = findShortestPath(allPaths);
                for (int j = 0; j < shortestPath.size() - 1; j++) {
                    String source = shortestPath.get(j);
                    String target = shortestPath.get(j + 1);
                    //输出格式化后的sql
                    if (!visitedNodes.contains(target)) {
                        sb.append(" JOIN ").append(dbName).append(".").append(target);
                        String[] link = findLink(source, target);
                        String filterSql = findFilterSql(source, target);
                        String[] sourceFields = link[0].split(",");
                        String[] targetFields =  link[1].split(",");
                        for (int index = 0; index < sourceFields.length; index++) {
                            if(index ==0){
                                sb.append(" ON ");
                            }else{
                                sb.append(" AND ");
                            }
                            sb.append(source).append(".").append(sourceFields[index]).append(" = ").append(target).append(".").append(targetFields[index]).append(" ");
                        }
                        sb.append(filterSql);
                        visitedNodes.add(target);
                    }
                }
            }
        }else{
            sb.append("");//没有关联关系
        }

        return sb.toString();
    }

    /**
     * 得到SQL 中过滤信息
     * @param source
     * @param target
     * @return
     */
    private String findFilterSql(String source, String target) {
        // Returns null when no edge was stored for this directed pair.
        return filterSqlMap.get(source+"."+target);
    }

    private String[] findLink(String source, String target) {
        return links.get(source+"."+target);
    }

    /**
     * A source with no edges has no path. An unknown target simply never matches, so the search
     * returns false.
     */
    private boolean hasPath(String source, String target) {
        if (!adjList.containsKey(source)) {//没有关联关系的表
            return false;
        }
        boolean[] visited = new boolean[V];
        return hasPathDFS(source, target, visited);
    }

    private boolean hasPathDFS(String source, String target, boolean[] visited) {
        // The visited flags are indexed by each table's position in adjList, found through
        // getIndex.
        visited[getIndex(source)] = true;
        if (source.equals(target)) {
            return true;
        }
        for (String neighbor : adjList.get(source)) {
            if (!visited[getIndex(neighbor)] && hasPathDFS(neighbor, target, visited)) {
                return true;
            }
        }
        // The flag is cleared on a failed branch, so a node can be tried again along another
        // route. The search therefore explores simple paths rather than visiting each node only
        // once.
        visited[getIndex(source)] = false;
        return false;
    }

    /**
     * Lists every simple path from source to target. The work grows with the number of distinct
     * routes in the graph.
     */
    private List<List<String>> findAllPaths(String source, String target) {
        List<List<String>> allPaths = new ArrayList<>();
        List<String> path = new ArrayList<>();
        boolean[] visited = new boolean[V];
        dfs(source, target, visited, path, allPaths);
        return allPaths;
    }

    /**
     * Backtracking search. The current path is copied when the target is reached, and the node is
     * then removed from the path and unmarked, so sibling branches can reuse it.
     */
    private void dfs(String source, String target, boolean[] visited, List<String> path, List<List<String>> allPaths) {
        visited[getIndex(source)] = true;
        path.add(source);
        if (source.equals(target)) {
            allPaths.add(new ArrayList<>(path));
        } else {
            for (String neighbor : adjList.get(source)) {
                if (!visited[getIndex(neighbor)]) {
                    dfs(neighbor, target, visited, path, allPaths);
                }
            }
        }
        path.remove(path.size() - 1);
        visited[getIndex(source)] = false;
    }
    /**
     * Position of the node in adjList's key iteration order. The order is stable because adjList
     * is not modified during a search. Each lookup scans the keys, and an unknown node gives -1.
     */
    private int getIndex(String node) {
        int index = 0;
        for (String key : adjList.keySet()) {
            if (key.equals(node)) {
                return index;
            }
            index++;
        }
        return -1;
    }
    /**
     * The strict comparison keeps the earliest of several equally short paths. No paths gives an
     * empty list, and the callers' edge loops then do nothing.
     */
    private List<String> findShortestPath(List<List<String>> allPaths) {
        if (allPaths.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> shortestPath = allPaths.get(0);
        for (List<String> path : allPaths) {
            if (path.size() < shortestPath.size()) {
                shortestPath = path;
            }
        }
        return shortestPath;
    }

    /**
     * 获得别名
     *
     * @param path
     * @return
     */
    public static Map<String, String> getTableAndAlias(String path, String keywordPrefix) {
        // Example: with prefix "`" and path "db.orders~FK~1", the alias is "`db.orders~FK~1`",
        // original is the path itself and table is "orders". The table is taken after the last
        // dot, and any ~FK~ suffix is removed.
        Map<String,String> map = new HashMap<>(2);
        map.put("alias",keywordPrefix + path+ keywordPrefix);
        map.put("original",path);
        int index = path.lastIndexOf(".");
        String table ;
        if (index < 0) {
            table = path;
        }else {
            table = path.substring(index + 1);
        }
        log.info("getTableAndAlias:::{}",table);
        table = clearTableUniqueSign(table);
        map.put("table",table);
        return map;
    }


    /**
     * 数据库关键词识别替换
     * @param field
     * @param dsType
     * @return
     */
    public  String dbKeywordReplace(String field,String dsType) {
        // The field is compared, ignoring case, against each keyword listed for dsType, and a
        // match is wrapped in brackets, so "order" becomes "[order]". A blank field or a data
        // source with no keyword list is returned as is.
        List<String> dsKeywordList = Constants.dsKeywordMap.get(dsType);
        if (com.drarenor.dcc.core.util.StringUtils.isNotBlank(field) && !CollectionUtils.isEmpty(dsKeywordList)) {
            String result = field;
            for (String word : dsKeywordList) {
                if (StringUtils.equals(result.toLowerCase(), word.toLowerCase())) {
                    result = result.replace(result, "[" + result + "]");
                }
            }
            return result;
        } else {
            return field;
        }
    }

}
