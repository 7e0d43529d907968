package com.drarenor.dcc.core.enums;

import lombok.Getter;

/**
 * Right-side types of a filter and the names of the services that write them, as
 * QueryProvider.getWhereFieldService builds them.
 */
@Getter
public enum WhereFieldTypeServiceEnum {
    CONST("whereFieldTypeServiceConst"),
    FIELD("whereFieldTypeServiceField"),
    PARAM("whereFieldTypeServiceParam");

    private final String serviceName;

    WhereFieldTypeServiceEnum(String serviceName) {
        this.serviceName = serviceName;
    }
}
