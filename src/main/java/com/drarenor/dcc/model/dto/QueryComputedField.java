/*
 * A computed column as exchanged: key, display name, a formula whose fields are written in
 * brackets, display metadata and a type name.
 */
package com.drarenor.dcc.model.dto;

import com.drarenor.dcc.core.entity.query.PlaygroundMeta;
import lombok.Data;

/**
 * 计算字段
 */
@Data
public class QueryComputedField {

    private String field;

    private String name;

    /**
     * 公式, 字段写作 [表__字段]
     */
    private String expression;

    private PlaygroundMeta meta;

    /**
     * 数据类型名, 见 SQLConstants.FIELD_TYPE_MAP
     */
    private String dataType;
}
