/*
 * Query dimension that adds no fields to QueryBaseField.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

@Data
public class QueryDimension extends QueryBaseField {
}
