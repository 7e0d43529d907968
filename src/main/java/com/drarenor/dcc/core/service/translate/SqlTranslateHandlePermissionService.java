/*
 * Adds the user's row permission to the query's filter before SQL is generated. When the context
 * holds a row permission, handle puts it under a new root filter together with the existing query
 * filter and sets that root on the query; otherwise the query is left as it was.
 */
package com.drarenor.dcc.core.service.translate;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.query.PermissionsObj;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表的数据权限
 *
 */
public class SqlTranslateHandlePermissionService extends CommonSqlTranslatorProvider {
    private static final Logger log = LoggerFactory.getLogger(SqlTranslateHandlePermissionService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        return handle(context);
    }

    public GenerateSqlContext handle(GenerateSqlContext context) {
        PlaygroundQuery playgroundQuery = context.getPlaygroundQuery();
        PermissionsObj permissionsObj = context.getPermissionsObj();
        // 数据权限
        PlaygroundFilter permissionFilter = null;
        // Both the permissions object and its row permission must be present; otherwise
        // permissionFilter stays null and addFilter changes nothing.
        if (ObjectUtil.isNotNull(permissionsObj) && Objects.nonNull(permissionsObj.getRowPermission())) {
            permissionFilter = permissionsObj.getRowPermission();
        }
        this.addFilter(playgroundQuery, permissionFilter);
        context.setPlaygroundQuery(playgroundQuery);
        return context;
    }

    private void addFilter(PlaygroundQuery playgroundQuery, PlaygroundFilter permissionFilter) {
        if (null != permissionFilter) {
            //  playgroundQuery 添加条件用新的filter包括起来
            PlaygroundFilter newFilter = new PlaygroundFilter();
            newFilter.getChildren().add(permissionFilter);
            PlaygroundFilter filter = playgroundQuery.getFilter();
            // The existing filter is kept only if it has children or a left value, so an empty
            // filter is dropped and the new root holds just the permission, which is always its
            // first child.
            if (null != filter && (CollectionUtil.isNotEmpty(filter.getChildren()) || StrUtil.isNotBlank(filter.getLeftValue()))) {
                newFilter.getChildren().add(playgroundQuery.getFilter());
            }
            playgroundQuery.setFilter(newFilter);
        }
        // Logged even when there is no permission filter, in which case the logged JSON is null.
        log.info("generateSql permissionFilter:{}", JSONObject.toJSONString(permissionFilter));
    }
}
