/*
 * Tree view of data source functions: the node fields plus nested child nodes.
 */
package com.drarenor.dcc.model.vo;

import lombok.Data;

import java.util.List;

/**
 * 数据源函数树节点
 */
@Data
public class DatasourceFunctionVO {

    private Integer id;

    private Integer pId;

    private Integer seq;

    private List<DatasourceFunctionVO> children;
}
