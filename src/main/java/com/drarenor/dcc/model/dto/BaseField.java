/*
 * Shared field description: the bound model field, a parameter name and a type.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

@Data
public class BaseField {

    /**
     * 绑定的模型字段: 表__字段
     */
    private String bandingField;

    /**
     * 参数名
     */
    private String param;

    /**
     * 字段类型
     */
    private String type;
}
