/*
 * Holds a data source type code and the request, return and order column lists, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class ApiHistoryData {

    private Integer dataSourceType;

    /**
     * Starts as an empty list, so callers can add without a null check unless a setter replaces
     * it.
     */
    private List<ParamField> requestColumn = new ArrayList<>();

    private List<ReturnField> returnColumn = new ArrayList<>();

    private List<OrderField> orderColumn = new ArrayList<>();

}
