/*
 * Enumerates the SQL generation steps, each pairing a service name, a Chinese description and a
 * sort number; the sort numbers run from 1 to 8 in declaration order. Through
 * BasicGenerateStepService, any single constant can hand out the full list of steps.
 */
package com.drarenor.dcc.core.enums;

import com.drarenor.dcc.core.service.BasicGenerateStepService;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.Getter;

@Getter
public enum GenerateStepEnums implements BasicGenerateStepService{
    PRE_COMPUTE("prepareComputeFieldsService","预处理计算列",1),
    HANDLE_PERMISSION("handlePermissionService","权限获取", 2),
    FIELD_FILTER("handleFieldFilterService","字段收集",3),
    SEARCH_FIELD("handleSearchFieldService","处理度量以及维度字段",4),
    HAVING_FILTER("handleFilterConditionService","处理过滤条件",5),
    HANDLE_SORT("handleSortService","处理排序字段",6),
    HANDLE_BASE_SQL("handleBaseSql","生成基础SQL",7),
    RESULT_MAP("resultService","生成完整SQL",8),
    ;


    private String serviceName;

    private String desc;

    private Integer sort;

    @Override
    public List<BasicGenerateStepService>  getValues() {
        // Returns a new mutable list of every constant in declaration order, so callers can
        // reorder or trim it without affecting the enum.
        return Lists.newArrayList(values());
    }

    GenerateStepEnums(String serviceName, String desc, Integer sort) {
        this.serviceName = serviceName;
        this.desc = desc;
        this.sort = sort;
    }
}
