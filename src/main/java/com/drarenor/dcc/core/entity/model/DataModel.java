/*
 * Holds a data model's tables, links and settings, and turns them into the lookup structures used
 * to build queries. getModelFieldMap indexes each table's fields by path and code. For fields
 * marked as computed, it also fills a caller-supplied map with computed fields whose expressions
 * analysisComputedField has rewritten into SQL fragments. getAllTableTree and getTableTreeMap both
 * find the main table (type TABLE_ONE) and walk the links depth-first from it, so each linked
 * table appears once in the tree. Only the first tree also carries each table's fields as
 * path__code.
 */
package com.drarenor.dcc.core.entity.model;

import com.drarenor.dcc.core.constant.ModelEnum;
import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedFieldAnalysis;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.exception.Asserts;
import com.drarenor.dcc.core.util.BeanUtil;
import com.drarenor.dcc.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class DataModel {

    private static final Logger log = LoggerFactory.getLogger(DataModel.class);

    private Long id;

    /**
     * 数据源ID
     */
    private Long dsId;

    /**
     * Defaults to the mysql type code from DataSourceTypeEnum when nothing sets it.
     */
    private String dsType = DataSourceTypeEnum.mysql.getType();

    /**
     * 模型编码
     */
    private String code;

    /**
     * 模型名称
     */
    private String name;

    /**
     * 描述备注
     */
    private String comment;

    /**
     * 包含的数据表
     */
    private List<ModelTable> tables;

    /**
     * 真实表列表
     */
    private List<ModelTable> realTables;

    /**
     * 关联关系
     */
    private List<ModelLink> links;

    /**
     * 模型类型
     */
    private Integer type;

    /**
     * 多租户
     */
    private Integer multiTenant;

    /**
     * 是否是强关联
     */
    private Integer strongRelationship = 0;

    /**
     * Starts as an empty list rather than null.
     */
    private List<ModelMirror> mirrors = new ArrayList<>();

    private String productType;

    private DataSource dataSource;

    private Map<String, String> tableAliasMap;

    /**
     * Returns table path -> (field code -> field) and, as a side effect, adds one entry to
     * computedFieldMap for each computed field. putIfAbsent keeps an existing entry when a key
     * repeats. Collectors.toMap throws IllegalStateException if two tables share a path or one
     * table repeats a field code.
     */
    public Map<String, Map<String, ModelField>> getModelFieldMap(Map<String, PlaygroundComputedField> computedFieldMap, String keywordPrefix, Map<String, Map<String, String>> queryFieldAliasMap) {
        return this.tables.stream()
                .collect(Collectors.toMap(
                        ModelTable::getPath, b -> {
                            log.debug("DataModel getModelFieldMap getPath::{}",b.getPath());
                            return b.getFields()
                                    .stream()
                                    .collect(Collectors.toMap(ModelField::getCode, a -> {
                                        if (a.getExtFiled() == ModelEnum.COMPUTE.getValue()) {
                                            PlaygroundComputedField computedField = new PlaygroundComputedField();
                                            // The copy starts from the model field's properties;
                                            // field, expressionFields and sql are then set over
                                            // it.
                                            BeanUtil.copyBeanProp(computedField,a);
                                            // 计算属性的字段设置为 表路径__字段编码
                                            computedField.setField(b.getPath() + "__" + a.getCode());

                                            log.debug("DataModel getModelFieldMap getComputeField::{}",computedField.getField());

                                            PlaygroundComputedFieldAnalysis playgroundComputedFieldAnalysis = DataModel.analysisComputedField(computedField, keywordPrefix,queryFieldAliasMap);

                                            computedField.setExpressionFields(playgroundComputedFieldAnalysis.getFields());
                                            computedField.setSql(playgroundComputedFieldAnalysis.getExpression());
                                            computedFieldMap.putIfAbsent(computedField.getField(), computedField);
                                        }
                                        return a;
                                    }));
                        }
                ));
    }

    /**
     * Static counterpart of getTableTreeMap that also attaches fields, and returns null instead of
     * failing when no table has type TABLE_ONE.
     */
    public static ModelTableTree getAllTableTree(DataModel dataModelDTO) {
        List<ModelTable> tables = dataModelDTO.getTables();
        List<ModelLink> links = dataModelDTO.getLinks();
        Map<String, ModelTable> tableMap = new HashMap<>();
        ModelTable mainEntity = null;
        // 1.构建 code -表映射，用于后续查询使用
        for (int i = 0; i < tables.size(); i++) {
            tableMap.put(tables.get(i).getPath(), tables.get(i));
            // When several tables have the main type, the last one in list order wins.
            if (tables.get(i).getType() == ModelEnum.TABLE_ONE.getValue()) {
                mainEntity = tables.get(i);
            }
        }
        if (mainEntity == null) {
            return null;
        }
        // Only the root goes into usedCode; deeper tables are kept from repeating by being removed
        // from tableMap as they are visited.
        Set<String> usedCode = new HashSet<>();
        String path = mainEntity.getPath();
        usedCode.add(path);
        ModelTableTree vo = new ModelTableTree();
        vo.setCode(path);
        vo.setCodeName(mainEntity.getName());
        vo.setChildren(getAllTableChildren(links, path, tableMap, usedCode));
        // Each field's tree id is path__code, the same form getModelFieldMap gives computed
        // fields: path t1 and code amount give t1__amount.
        List<ModelTableTreeField> tableFields = BeanUtil.copyListProperties(mainEntity.getFields(), ModelTableTreeField::new,(s, t) -> {
            t.setCode(s.getCode());
            t.setField(path + "__" + s.getCode());
        });
        vo.setTableFields(tableFields);
        return vo;
    }

    // 将表达式中的 [表__字段] 替换为别名后转换为 SQL 片段
    public static PlaygroundComputedFieldAnalysis analysisComputedField(PlaygroundComputedField computedField, String keywordPrefix, Map<String, Map<String, String>> queryFieldAliasMap) {
        // Collects every bracketed name in order; the match is non-greedy, so "[a__x]+[b__y]"
        // yields two names. Each match is used below with brackets added around it, so the list
        // holds the names without them.
        List<String> originalFields = StringUtils.matcherPatternWord(computedField.getExpression(), "\\[(.*?)\\]");
        String expression = computedField.getExpression();
        for (int i = 0; i < originalFields.size(); i++) {
            String field = originalFields.get(i);
            String[] splitArr = field.split("__");
            // Tables absent from queryFieldAliasMap keep their field codes.
            if (queryFieldAliasMap.containsKey(splitArr[0])) {
                // The bracketed name is replaced whole, so a name that begins another is not
                // rewritten inside it. A listed table must have an alias for every field named in
                // the expression, and each name needs "__".
                expression = expression.replace("[" + field + "]", "[" + splitArr[0].concat("__").concat(queryFieldAliasMap.get(splitArr[0]).get(splitArr[1])) + "]");
            }
        }
        // With prefix "`" and alias map {t1: {amount: a1}}, "[t1__amount]*2" becomes "[t1__a1]*2"
        // above and "`t1`.a1*2" here: non-breaking spaces turn to spaces, "[" becomes the prefix,
        // every "__" becomes the prefix plus ".", and "]" is dropped. The prefix is a replaceAll
        // replacement, so "$" or "\" in it are read as group references or escapes.
        expression = expression.replaceAll("\u00A0", " ").replaceAll("\\[", keywordPrefix).replaceAll("__", keywordPrefix + ".").replaceAll("\\]", "");
        // The analysis pairs the SQL with the names as written, before aliasing.
        return new PlaygroundComputedFieldAnalysis(expression, originalFields);
    }

    /**
     * Depth-first: for each link touching tableCode whose other end is not in usedCode, takes that
     * other end as a child if tablesMap still holds it. A table reachable by two routes lands
     * under the first one reached in link order.
     */
    private static List<ModelTableTree> getAllTableChildren(List<ModelLink> links, String tableCode, Map<String, ModelTable> tablesMap, Set<String> usedCode) {
        List<ModelTableTree> resList = new ArrayList<>();
        for (int i = 0; i < links.size(); i++) {
            ModelLink modelLinkDTO = links.get(i);
            String targetTableCode = null;
            // A link is undirected here: the current table may be its source or its target.
            if (modelLinkDTO.getSourcePath().equals(tableCode) && !usedCode.contains(modelLinkDTO.getTargetPath())) {
                targetTableCode = modelLinkDTO.getTargetPath();
            } else if (modelLinkDTO.getTargetPath().equals(tableCode) && !usedCode.contains(modelLinkDTO.getSourcePath())) {
                targetTableCode = modelLinkDTO.getSourcePath();
            }
            // A link that touches neither end leaves targetTableCode null and adds nothing; a path
            // with no table in the model is skipped too.
            if (null != modelLinkDTO && tablesMap.containsKey(targetTableCode)) {
                ModelTable entity = tablesMap.get(targetTableCode);
                // Removing before recursing stops the child's own walk from returning to this
                // table, so cycles in the links end.
                tablesMap.remove(targetTableCode);
                ModelTableTree vo = new ModelTableTree();
                String path = entity.getPath();
                vo.setCode(path);
                vo.setCodeName(entity.getName());
                vo.setChildren(getAllTableChildren(links, path, tablesMap, usedCode));
                vo.setTableFields(BeanUtil.copyListProperties(entity.getFields(), ModelTableTreeField::new, (s, t) -> {
                    t.setCode(s.getCode());
                    t.setField(path + "__" + s.getCode());
                }));
                resList.add(vo);
            }
        }
        return resList;
    }

    /**
     * Builds the same tree as getAllTableTree but without field lists, from the model passed in
     * rather than this one. The table map is local, so removals during the walk leave the model's
     * table list untouched.
     */
    public ModelTableTree getTableTreeMap(DataModel dataModelDTO) {
        List<ModelTable> tables = dataModelDTO.getTables();
        List<ModelLink> links = dataModelDTO.getLinks();
        Map<String, ModelTable> tableMap = new HashMap<>();
        ModelTable mainEntity = null;
        // 1.构建 code -表映射，用于后续查询使用
        for (int i = 0; i < tables.size(); i++) {
            tableMap.put(tables.get(i).getPath(), tables.get(i));
            if (tables.get(i).getType() == ModelEnum.TABLE_ONE.getValue()) {
                mainEntity = tables.get(i);
            }
        }
        // A model with no main table is handed to Asserts.fail with the message that such models
        // are unsupported; the lines after it need mainEntity non-null.
        Asserts.fail(mainEntity == null,"不支持模型中无主实体");
        Set<String> usedPath = new HashSet<>();
        usedPath.add(mainEntity.getPath());
        ModelTableTree vo = new ModelTableTree();
        vo.setCode(mainEntity.getPath());
        vo.setCodeName(mainEntity.getName());
        vo.setChildren(getTableChildren(links, mainEntity.getPath(), tableMap, usedPath));
        return vo;
    }

    /**
     * Same walk as getAllTableChildren, using usedPath and tablesMap the same way, but each node
     * carries only path and name.
     */
    private List<ModelTableTree> getTableChildren(List<ModelLink> links, String tablePath, Map<String, ModelTable> tablesMap, Set<String> usedPath) {
        List<ModelTableTree> resList = new ArrayList<>();
        for (int i = 0; i < links.size(); i++) {
            ModelLink modelLinkDTO = links.get(i);
            String targetTablePath = null;
            if (modelLinkDTO.getSourcePath().equals(tablePath) && !usedPath.contains(modelLinkDTO.getTargetPath())) {
                targetTablePath = modelLinkDTO.getTargetPath();
            } else if (modelLinkDTO.getTargetPath().equals(tablePath) && !usedPath.contains(modelLinkDTO.getSourcePath())) {
                targetTablePath = modelLinkDTO.getSourcePath();
            }
            if (null != modelLinkDTO && tablesMap.containsKey(targetTablePath)) {
                ModelTable entity = tablesMap.get(targetTablePath);
                tablesMap.remove(targetTablePath);
                ModelTableTree vo = new ModelTableTree();
                vo.setCode(entity.getPath());
                vo.setCodeName(entity.getName());
                vo.setChildren(getTableChildren(links, entity.getPath(), tablesMap, usedPath));
                resList.add(vo);
            }
        }
        return resList;
    }
}
