/*
 * One table of a data model: path, code, name, type and fields, where the path is what a query's
 * table__field keys name first.
 */
package com.drarenor.dcc.core.entity.model;

import java.util.List;

import lombok.Data;

@Data
public class ModelTable {
    /**
     * 表在模型中的路径(别名)
     */
    private String path;
    /**
     * 表编码
     */
    private String code;
    /**
     * 表名称
     */
    private String name;
    /**
     * 表类型: 1 主实体, 5 查询方案
     */
    private Integer type;
    /**
     * 字段
     */
    private List<ModelField> fields;
}
