/*
 * Describes what a query selects and filters: dimensions, measures, a filter, having filters and
 * computed fields, with Lombok-generated accessors.
 */
package com.drarenor.dcc.model.dto;

import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundHavingFilter;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ModelQueryInfo {

    /**
     * Defaults to 1 when the caller does not set it.
     */
    private Integer dataType = 1;
    private Boolean distinct;
    private List<QueryDimension> dimensions = new ArrayList<>();
    private List<QueryMeasure> measures = new ArrayList<>();
    private PlaygroundFilter filter;
    /**
     * Unlike the list fields, this has no initializer, so it is null until set.
     */
    private List<PlaygroundHavingFilter> havingFilters;
    private List<QueryComputedField> computedFields = new ArrayList<>();

}
