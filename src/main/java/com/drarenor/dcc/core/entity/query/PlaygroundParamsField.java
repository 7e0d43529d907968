/*
 * A query parameter: the field it binds to, its value and a required flag.
 */
package com.drarenor.dcc.core.entity.query;

import lombok.Data;

/**
 * 查询参数
 */
@Data
public class PlaygroundParamsField {
    private String field;
    private String value;
    /**
     * 是否必传: 1 是
     */
    private Integer required;
}
