/*
 * Final assembly step that combines the fragments earlier steps left on the context into full SQL.
 * It reads the base join SQL, selected x and y fields, filter lists, orders and group flag, and
 * packs them into a `PlaygroundQueryDTO` with dialect flags based on the data source type. The DTO
 * then goes to the inherited `doGetPlaygroundQuerySQL`. The returned map and a `SQLFragment`
 * holding its select and total SQL are stored back on the context, so this step must run after
 * those fragments are filled.
 */
package com.drarenor.dcc.core.service.translate;

import com.drarenor.dcc.core.constant.Constants;
import com.drarenor.dcc.core.entity.GenerateSqlContext;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.PlaygroundQueryDTO;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.enums.DataSourceTypeEnum;
import com.drarenor.dcc.core.provider.query.CommonSqlTranslatorProvider;
import com.drarenor.dcc.core.util.JSONUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将生成的SQL片段拼成完整的SQL串
 *
 */
public class SqlTranslateResultService extends CommonSqlTranslatorProvider {

    private final static Logger log = LoggerFactory.getLogger(SqlTranslateResultService.class);

    @Override
    protected Object execute(GenerateSqlContext context) {
        return this.handle(context);
    }

    private GenerateSqlContext handle(GenerateSqlContext context) {

        DataModel dataModel = context.getDataModel();
        PlaygroundQuery playgroundQuery = context.getPlaygroundQuery();

        String tableSqlJoin = context.getBaseSql();

        List<String> queryFields = context.getQueryFields();
        // All fields used by the query are appended to the context's own list in place. Running
        // this step twice on one context would add them again.
        queryFields.addAll(playgroundQuery.getAllUsedFields());

        List<SQLObj> xFields = context.getXFields();
        List<SQLObj> yFields = context.getYFields();

        List<String> yWheres = context.getYWheres();
        List<String> wheres = context.getWheres();
        List<SQLObj> orders = context.getOrders();
        Boolean isGroupBy = context.getIsGroupBy();

        String dsType = context.getDsType();

        // Group-by style flags come from membership of the type in the alias and original
        // data-source lists, and `isOracle` is a case-insensitive name match. A null `dsType`
        // would throw here.
        PlaygroundQueryDTO queryDTO = PlaygroundQueryDTO.builder().tableSqlJoin(tableSqlJoin).xFields(xFields).yFields(yFields).yWheres(yWheres).wheres(wheres)
                .groupFlag(isGroupBy).orders(orders).page(playgroundQuery.getPage()).showType(playgroundQuery.getShowType()).distinct(playgroundQuery.isDistinct())
                .dataModel(dataModel)
                .useGroupUseAlias(Constants.ALIAS_DS_LIST.contains(dsType))
                .useGroupUseOriginal(Constants.ORIGINAL_DS_LIST.contains(dsType))
                .isOracle(dsType.equalsIgnoreCase(DataSourceTypeEnum.oracle.name())).keywordPrefix(context.getKeywordPrefix()).queryFields(queryFields)
                .build();
        log.info(" generateSql queryDTO ：{}", JSONUtils.toJson(queryDTO));
        Map<String, String> sqlMap = doGetPlaygroundQuerySQL(queryDTO);
        context.setSqlMap(sqlMap);
        // Missing entries default to an empty string, so the fragment never holds null select or
        // total SQL.
        String selectSql = sqlMap.getOrDefault("selectSQL", "");
        String totalSql = sqlMap.getOrDefault("totalSQL", "");

        log.debug("SqlTranslateResultService result is {}",JSONUtils.toJson(sqlMap));

        // 暂时先拼接上
        SQLFragment sqlFragment = SQLFragment.builder().selectSql(selectSql).totalSql(totalSql).build();
        context.setSqlFragment(sqlFragment);
        return context;
    }
}
