/*
 * A selected field with its display name and data type name.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

@Data
public class QueryBaseField {

    private String field;

    private String name;

    private String dataType;
}
