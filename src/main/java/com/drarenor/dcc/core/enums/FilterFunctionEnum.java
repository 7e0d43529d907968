package com.drarenor.dcc.core.enums;

import lombok.Getter;

/**
 * Functions that a filter may apply to its left field.
 */
@Getter
public enum FilterFunctionEnum {
    DATEFORMAT("dateFormat");

    private final String type;

    FilterFunctionEnum(String type) {
        this.type = type;
    }
}
