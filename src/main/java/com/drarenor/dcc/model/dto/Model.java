/*
 * A data model as exchanged: identity, data source type fields, a graph string, model type, and
 * tables and links as raw JSON objects.
 */
package com.drarenor.dcc.model.dto;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

import java.util.List;

@Data
public class Model {

    private Long id;

    private String code;

    private String name;

    /**
     * 数据源类型, SQLConstants.DB_MAP 的键
     */
    private String dataSourceType;

    private String dsType;

    private String graph;

    private Integer modelType;

    private List<JSONObject> tables;

    private List<JSONObject> links;
}
