/*
 * Holds two name-keyed registries of shared service instances, filled once when the class
 * initializes and only read afterwards. Keys are each enum constant's service name: where-field
 * handlers for const, field and param values, and one SQL translator per generation step. Every
 * caller of a lookup gets the same instance.
 */
package com.drarenor.dcc.core.util;

import com.drarenor.dcc.core.enums.GenerateStepEnums;
import com.drarenor.dcc.core.enums.WhereFieldTypeServiceEnum;
import com.drarenor.dcc.core.provider.query.SqlTranslatorProvider;
import com.drarenor.dcc.core.service.WhereFieldTypeService;
import com.drarenor.dcc.core.service.impl.WhereFieldTypeServiceConstImpl;
import com.drarenor.dcc.core.service.impl.WhereFieldTypeServiceFieldImpl;
import com.drarenor.dcc.core.service.impl.WhereFieldTypeServiceParamImpl;
import com.drarenor.dcc.core.service.translate.SqlTranslateBaseSqlService;
import com.drarenor.dcc.core.service.translate.SqlTranslateHandleFieldFilterService;
import com.drarenor.dcc.core.service.translate.SqlTranslateHandleFilterConditionService;
import com.drarenor.dcc.core.service.translate.SqlTranslateHandlePermissionService;
import com.drarenor.dcc.core.service.translate.SqlTranslateHandleSearchFieldService;
import com.drarenor.dcc.core.service.translate.SqlTranslateHandleSortService;
import com.drarenor.dcc.core.service.translate.SqlTranslatePrepareComputeFieldsService;
import com.drarenor.dcc.core.service.translate.SqlTranslateResultService;

import java.util.HashMap;
import java.util.Map;

public class FactoryUtil {

    private static final Map<String, WhereFieldTypeService> whereFieldTypeServiceMap = new HashMap<>();
    private static final Map<String, SqlTranslatorProvider> handleTranslateProviderMap = new HashMap<>();

    static {
        // A later put under a repeated service name would replace the earlier entry, so names must
        // differ within each enum.
        whereFieldTypeServiceMap.put(WhereFieldTypeServiceEnum.CONST.getServiceName(), new WhereFieldTypeServiceConstImpl());
        whereFieldTypeServiceMap.put(WhereFieldTypeServiceEnum.FIELD.getServiceName(), new WhereFieldTypeServiceFieldImpl());
        whereFieldTypeServiceMap.put(WhereFieldTypeServiceEnum.PARAM.getServiceName(), new WhereFieldTypeServiceParamImpl());


        // The HashMap keeps no order, so the order of these puts does not decide the order in
        // which steps run.
        handleTranslateProviderMap.put(GenerateStepEnums.HANDLE_BASE_SQL.getServiceName(), new SqlTranslateBaseSqlService());
        handleTranslateProviderMap.put(GenerateStepEnums.FIELD_FILTER.getServiceName(), new SqlTranslateHandleFieldFilterService());
        handleTranslateProviderMap.put(GenerateStepEnums.HAVING_FILTER.getServiceName(), new SqlTranslateHandleFilterConditionService());
        handleTranslateProviderMap.put(GenerateStepEnums.HANDLE_PERMISSION.getServiceName(), new SqlTranslateHandlePermissionService());
        handleTranslateProviderMap.put(GenerateStepEnums.SEARCH_FIELD.getServiceName(), new SqlTranslateHandleSearchFieldService());
        handleTranslateProviderMap.put(GenerateStepEnums.HANDLE_SORT.getServiceName(), new SqlTranslateHandleSortService());
        handleTranslateProviderMap.put(GenerateStepEnums.PRE_COMPUTE.getServiceName(), new SqlTranslatePrepareComputeFieldsService());
        handleTranslateProviderMap.put(GenerateStepEnums.RESULT_MAP.getServiceName(), new SqlTranslateResultService());
    }

    /**
     * An unknown name throws IllegalArgumentException naming the value, so a bad where-field type
     * fails at lookup.
     */
    public static WhereFieldTypeService getWhereFieldTypeService(String name) {
        WhereFieldTypeService whereFieldTypeService = whereFieldTypeServiceMap.get(name);
        if (whereFieldTypeService == null) {
            throw new IllegalArgumentException("Invalid WhereFieldTypeService name: " + name);
        }
        return whereFieldTypeService;
    }


    /**
     * Unlike the where-field lookup, an unknown step name returns null, leaving the check to the
     * caller.
     */
    public static SqlTranslatorProvider getHandleTranslateProvider(String name) {
        return handleTranslateProviderMap.get(name);
    }

}
