/*
 * Serves the same model and query whatever tenant, query id or code is passed. The model is the
 * mysql orders model, and the query sums amount per customer id for paid orders with paging off.
 */
package com.drarenor.dcc.core.service.translate;

import static com.drarenor.dcc.core.TestModels.dimension;
import static com.drarenor.dcc.core.TestModels.filter;
import static com.drarenor.dcc.core.TestModels.group;
import static com.drarenor.dcc.core.TestModels.measure;

import com.drarenor.dcc.core.TestModels;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.service.GenerateDataService;

/**
 * The saved query "paid_orders" (paid amount per customer id over TestModels.ordersModel), for
 * model tables of type 5; loaded through META-INF/services.
 */
public class PaidOrdersDataService implements GenerateDataService {

    @Override
    public DataModel getDataModel(Long tenantSid, String queryId) {
        return TestModels.ordersModel("mysql");
    }

    @Override
    public PlaygroundQuery getDataQuery(String queryCode) {
        PlaygroundQuery query = new PlaygroundQuery();
        query.setModelId(1L);
        query.getDimensions().add(dimension("orders__customer_id"));
        query.getMeasures().add(measure("orders__amount", "sum"));
        // These show names, customer_id and paid_amount, are the column names the outer query uses
        // for this table, as queryTableEmbedsItsSubQuery expects.
        query.getShowFieldsMapping().put("orders__customer_id", "customer_id");
        query.getShowFieldsMapping().put("orders__amount", "paid_amount");
        query.setFilter(group("and", filter("orders__status", "eq", "const", "paid")));
        query.getPage().setEnable(false);
        return query;
    }

    @Override
    public PlaygroundQuery getPlaygroundQuery(PlaygroundQuery detail) {
        return detail;
    }
}
