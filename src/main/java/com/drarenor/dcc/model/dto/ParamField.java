package com.drarenor.dcc.model.dto;

import lombok.Data;

/**
 * 请求字段
 */
@Data
public class ParamField extends BaseField {

    /**
     * 操作符, 见 SQLConstants.OPERATOR_MAP
     */
    private Integer opType;

    private String value;

    /**
     * 是否必填: 1 是
     */
    private Integer required;
}
