/*
 * Collects every table field that one model link touches, as ModelLinkField rows tagged with the
 * model id and the link id. transferModelLinkAndField drives the process. parseLink handles the
 * comma-separated source and target field lists. parseLinkFilter walks the link's filter tree and
 * hands each leaf to parseLinkFilterItem. That method resolves field ids to table ids through a
 * map built from the model's tables.
 */
package com.drarenor.dcc;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.json.JSONUtil;

import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.model.dto.ModelLinkEditDTO;
import com.drarenor.dcc.model.dto.ModelLinkField;
import com.drarenor.dcc.model.vo.ModelLinkEditVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * DTO与参数转换工具类
 */
public class ModelLinkUtil {

    public static ModelLinkEditVO transferModelLinkAndField(ModelLinkEditDTO dto) {
        // 1.提取联合表关联字段结构
        List<ModelLinkField> resList = new ArrayList<>();
        // Rows come out in a fixed order: source fields, then target fields, then filter fields.
        // No duplicates are removed, so a field used in both the join and the filter appears
        // twice.
        resList.addAll(parseLink(dto.getModelLink().getModelId(), dto.getModelLink().getId(),
                dto.getModelLink().getSourceTable(), dto.getModelLink().getSourceField()));
        resList.addAll(parseLink(dto.getModelLink().getModelId(), dto.getModelLink().getId(),
                dto.getModelLink().getTargetTable(), dto.getModelLink().getTargetField()));

        // 2.获取filter关联的表-字段数据
        Map<String, String> fieldTableMap = new HashMap<>();
        // Maps each field id to its owning table id across all tables, so filter operands from any
        // table can be resolved. A field id repeated in a later table overwrites the earlier
        // entry.
        dto.getModelTables().forEach(table -> {
            table.getFields().forEach(field -> {
                fieldTableMap.put(field.getId().toString(), table.getId().toString());
            });
        });
        // The filter is stored as a JSON string. A null string skips parsing, and parseLinkFilter
        // then returns no rows for it.
        PlaygroundFilter filter = dto.getModelLink().getFilter() == null ? null :
                JSONUtil.toBean(dto.getModelLink().getFilter(), PlaygroundFilter.class);
        resList.addAll(parseLinkFilter(dto.getModelLink().getModelId(), dto.getModelLink().getId(),
                filter, fieldTableMap));

        ModelLinkEditVO res = new ModelLinkEditVO();
        res.setModelLink(dto.getModelLink());
        res.setRelationLinkFields(resList);
        return res;
    }

    public static List<ModelLinkField> parseLinkFilter(Long modelId, Long modelLinkId,
                                                       PlaygroundFilter filter, Map<String, String> fieldTableMap) {
        List<ModelLinkField> resList = new ArrayList<>();
        if (filter == null) {
            return resList;
        }
        // Only leaves produce rows. A filter with children is treated as a group: its own operands
        // are ignored and each child is walked recursively, with results appended in child order.
        List<PlaygroundFilter> children = filter.getChildren();
        if (CollectionUtil.isEmpty(children)) {
            resList.addAll(parseLinkFilterItem(modelId, modelLinkId, filter, fieldTableMap));
        } else {
            children.forEach(child -> {
                resList.addAll(parseLinkFilter(modelId, modelLinkId, child, fieldTableMap));
            });
        }
        return resList;
    }

    public static List<ModelLinkField> parseLinkFilterItem(Long modelId, Long modelLinkId,
                                                           PlaygroundFilter filter, Map<String, String> fieldTableMap) {
        List<ModelLinkField> resList = new ArrayList<>();
        // 提取左值字段
        ModelLinkField linkField = new ModelLinkField();
        linkField.setModelId(modelId);
        linkField.setModelLinkId(modelLinkId);
        // If the left value's id is absent from the map, get returns null and Long.parseLong
        // throws NumberFormatException; the same holds for each right-hand field id below.
        linkField.setTableId(Long.parseLong(fieldTableMap.get(filter.getLeftValue())));
        linkField.setFieldId(Long.parseLong(filter.getLeftValue()));
        resList.add(linkField);
        // 提取右值字段
        if ("field".equals(filter.getRightType()) &&
                StringUtils.isNotEmpty(filter.getRightValue())) {
            // Right values add rows only when they reference fields, not constants. For any
            // operator containing "between" (case-insensitive), the value holds field ids joined
            // by '#', so "437#438" yields rows for fields 437 and 438.
            if (StringUtils.containsIgnoreCase(filter.getOperator(), "between")) {
                Arrays.stream(filter.getRightValue().split("#")).forEach(v -> {
                    ModelLinkField linkFieldObj = new ModelLinkField();
                    linkFieldObj.setModelId(modelId);
                    linkFieldObj.setModelLinkId(modelLinkId);
                    linkFieldObj.setTableId(Long.parseLong(fieldTableMap.get(v)));
                    linkFieldObj.setFieldId(Long.parseLong(v));
                    resList.add(linkFieldObj);
                });
            } else {
                ModelLinkField rightLinkField = new ModelLinkField();
                rightLinkField.setModelId(modelId);
                rightLinkField.setModelLinkId(modelLinkId);
                rightLinkField.setTableId(Long.parseLong(fieldTableMap.get(filter.getRightValue())));
                rightLinkField.setFieldId(Long.parseLong(filter.getRightValue()));
                resList.add(rightLinkField);
            }
        }
        return resList;
    }

    public static List<ModelLinkField> parseLink(Long modelId, Long modelLinkId,
                                                 Long tableId, String fields) {
        List<ModelLinkField> resList = new ArrayList<>();
        // Each comma-separated entry becomes one row on the given table, so "387,388" gives fields
        // 387 and 388. An empty or non-numeric entry makes Long.parseLong throw
        // NumberFormatException.
        Arrays.stream(fields.split(",")).forEach(v -> {
            long fieldId = Long.parseLong(v);
            ModelLinkField linkFieldObj = new ModelLinkField();
            linkFieldObj.setModelId(modelId);
            linkFieldObj.setModelLinkId(modelLinkId);
            linkFieldObj.setTableId(tableId);
            linkFieldObj.setFieldId(fieldId);
            resList.add(linkFieldObj);
        });
        return resList;
    }

}
