/*
 * A mutable data holder with no logic of its own. Its Lombok annotations generate getters,
 * setters, equals, hashCode, toString, a builder, and both an empty and an all-fields constructor.
 */
package com.drarenor.dcc.core.entity;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.model.ModelField;
import com.drarenor.dcc.core.entity.model.ModelTable;
import com.drarenor.dcc.core.entity.query.PermissionsObj;
import com.drarenor.dcc.core.entity.query.PlaygroundBaseField;
import com.drarenor.dcc.core.entity.query.PlaygroundComputedField;
import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.sqlObj.SQLFragment;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;
import com.drarenor.dcc.core.provider.query.SqlTranslatorProvider;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;
import java.util.Map;

/**
 * No field has a builder default, so any value left out of the builder stays null, or false for
 * the primitive flag; callers must null-check the lists and maps.
 */
@Data
@Builder
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GenerateSqlContext {


    /**
     * Fields without a modifier are package-private, so code outside this package reaches them
     * only through the generated accessors.
     */
    PlaygroundQuery playgroundQuery;

    String dsType;

    String keywordPrefix;

    Map<String, String> params;

    Map<String, PlaygroundComputedField> computedFieldMap;

    Map<String, ModelTable> modelTablePathMap;

    Map<String, Map<String, ModelField>> modelFieldMap;

    PlaygroundFilter otherFilter;

    DataModel dataModel;

    SqlTranslatorProvider translatorProvider;

    String baseSql;

    PermissionsObj permissionsObj;

    Map<String, PlaygroundBaseField> filterFieldMap;

    List<String> fixedFields;

    List<String> queryFields;

    List<SQLObj> xFields;

    List<SQLObj> yFields;

    List<String> yWheres;

    /**
     * As a wrapper Boolean it can be null, and Lombok names its getter getIsGroupBy.
     */
    Boolean isGroupBy;

    List<SQLObj> orders;

    List<String> wheres;

    Map<String, String> sqlMap;

    SQLFragment sqlFragment;

    PlaygroundFilter permissionFilter;

    List<String> serviceNames;

    List<Map<String,String>> fixedConditions;

    Map<String, Map<String,String>> queryFieldAliasMap;

    /**
     * As a primitive it defaults to false, and Lombok names its getter isEnableEmptyQuery.
     */
    private  boolean enableEmptyQuery;

}
