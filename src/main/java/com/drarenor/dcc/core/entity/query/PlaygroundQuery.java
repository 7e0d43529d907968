/*
 * Carries one query request against a model: its dimensions, measures, filters, sorting, paging,
 * computed fields and display-name mappings. Lombok generates accessors for the fields, but the
 * getter for the reversed mapping is written by hand, so Lombok skips it; it builds the inverse of
 * showFieldsMapping on first use and caches it. The no-argument constructor fills most list fields
 * with empty lists. The three-argument constructor keeps only the declared field initializers.
 */
package com.drarenor.dcc.core.entity.query;

import com.google.common.collect.Lists;
import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class PlaygroundQuery {
    //模型id
    Long modelId;
    //查询结果类型
    String resultType = "table";
    //数据类型
    Integer dataType = 1;
    //展示类型
    Integer showType = 1;
    //分页
    PlaygroundPage page = new PlaygroundPage();
    //固定选择字段
    List<String> fixedFields;
    //固定选择字段旧版
    List<String> fixedFieldsOld;
    //固定选择的条件
    List<Map<String, String>> fixedConditions;
    //是否去重
    boolean distinct;
    //维度
    List<PlaygroundDimensionField> dimensions;
    //度量
    List<PlaygroundMeasureField> measures;
    /**
     * 查询条件
     */
    PlaygroundFilter filter;
    /**
     * 查询条件(Having的)
     */
    List<PlaygroundHavingFilter> havingFilters;
    //排序字段
    List<PlaygroundSortField> sortFields;
    //计算字段
    List<PlaygroundComputedField> computedFields = Lists.newArrayList();
    //临时参数
    List<PlaygroundParamsField> params = new ArrayList<>();
    //展示字段映射
    Map<String, String> showFieldsMapping = new HashMap<>();
    //展示字段映射的反向映射(value -> key), 首次获取时生成
    Map<String, String> reversedShowFieldsMapping;
    /**
     * Returns a new empty map, which is not cached, when showFieldsMapping is null. Otherwise it
     * builds the inverse once and reuses it on later calls.
     */
    public Map<String, String> getReversedShowFieldsMapping(){
        if(null == showFieldsMapping){
            return new HashMap<>();
        }
        // An empty cache is rebuilt on every call. If two keys share a value, the last one
        // iterated wins, so {a→X, b→X} maps X to a or b depending on map order.
        if(reversedShowFieldsMapping == null || reversedShowFieldsMapping.size() == 0){
            reversedShowFieldsMapping = new HashMap<>(showFieldsMapping.size());
            for(Map.Entry<String, String> entry : showFieldsMapping.entrySet()){
                String field = entry.getKey();
                String value = entry.getValue();
                reversedShowFieldsMapping.put(value, field);
            }
        }
        return reversedShowFieldsMapping;
    }
    //租户id
    String tenantSid;
    //数据源方言
    String dialect;
    //所有用到的字段
    List<String> allUsedFields = new ArrayList<>();
    //是否检查子字段映射, 默认false
    boolean checkSubMapping = false;
    //层级维度的类型
    private Integer hierarchyType;
    //层级维度数据
    private PlaygroundHierarchyDataDto hierarchyData;
    //选中的字段映射
    Map<String, Long> selectFieldMap;
    /**
     * fixedFields, fixedConditions, dimensions, measures and sortFields stay null here, unlike
     * with the no-argument constructor.
     */
    public PlaygroundQuery(Long modelId, String resultType, Integer dataType) {
        this.modelId = modelId;
        this.resultType = resultType;
        this.dataType = dataType;
    }
    /**
     * page, computedFields and params already have field initializers and get fresh instances
     * again here.
     */
    public PlaygroundQuery(){
        page = new PlaygroundPage();
        fixedFields = new ArrayList<>();
        fixedConditions = new ArrayList<>();
        dimensions = new ArrayList<>();
        measures = new ArrayList<>();
        sortFields = new ArrayList<>();
        computedFields = new ArrayList<>();
        params = new ArrayList<>();
    }
}
