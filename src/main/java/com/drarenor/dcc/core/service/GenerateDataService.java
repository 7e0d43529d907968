package com.drarenor.dcc.core.service;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;

/**
 * @description 资料集结果service
 */
public interface GenerateDataService {

    /**
     * 生成资料集对象
     *
     * @param queryId 资料集id
     * @return
     */
    DataModel getDataModel(Long tenantSid,String queryId);

    /**
     * 生成资料集的查询对象
     *
     * @param dataModel 资料集对象
     * @return
     */
    PlaygroundQuery getDataQuery(String dataModel);

    /**
     * 根据节点、排序、筛选条件生成查询对象
     *
     * @param detail
     * @return
     */
    PlaygroundQuery getPlaygroundQuery(PlaygroundQuery detail);
}
