/*
 * Mutable request for a model query that carries paging, returned, filter and sort columns, query
 * details and hierarchy settings, with Lombok-generated accessors.
 */
package com.drarenor.dcc.model.dto;

import com.drarenor.dcc.core.entity.query.PlaygroundHierarchyDataDto;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ModelQuery {

    private Integer pageSize;
    private Integer pageNum;
    /**
     * The column lists start empty rather than null.
     */
    private List<ReturnField> returnColumn = new ArrayList<>();
    private List<ParamField> requestColumn = new ArrayList<>();
    private List<OrderField> orderColumn = new ArrayList<>();
    private ModelQueryInfo queryInfo;
    /**
     * Lombok names this boolean's accessors isPreview() and setPreview(), and it defaults to true.
     */
    private boolean isPreview = true;
    private Integer hierarchyType;
    private PlaygroundHierarchyDataDto hierarchyData;


}
