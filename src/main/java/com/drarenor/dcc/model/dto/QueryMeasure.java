/*
 * Query field that also carries the Aggregator applied to it.
 */
package com.drarenor.dcc.model.dto;

import com.drarenor.dcc.core.entity.query.Aggregator;
import lombok.Data;

@Data
public class QueryMeasure extends QueryBaseField  {

    private Aggregator aggregator;

}
