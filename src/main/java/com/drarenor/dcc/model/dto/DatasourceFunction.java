/*
 * A data source function node, linked to its parent by pId.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

/**
 * 数据源函数
 */
@Data
public class DatasourceFunction {

    private Integer id;

    /**
     * 父节点id, 0 为根
     */
    private Integer pId;

    private Integer seq;
}
