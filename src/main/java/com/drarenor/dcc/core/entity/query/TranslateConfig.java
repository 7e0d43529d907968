/*
 * Options passed along with a translation: parameter values, an extra filter, fixed conditions,
 * permissions and whether an empty query is allowed. Through the builder, params starts as an
 * empty map and permissionsObj as a superadmin object.
 */
package com.drarenor.dcc.core.entity.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 翻译配置. Without permissions given, no column is withheld.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TranslateConfig {
    /**
     * 参数值
     */
    @Builder.Default
    private Map<String, String> params = new HashMap<>();
    private PlaygroundFilter otherFilter;
    private List<Map<String, String>> fixedConditions;
    @Builder.Default
    private PermissionsObj permissionsObj = noPermissionLimit();
    private boolean enableEmptyQuery;

    /**
     * Sets superadmin true and leaves colPermission and rowPermission null, so no column list or
     * row filter is attached.
     */
    private static PermissionsObj noPermissionLimit() {
        PermissionsObj permissionsObj = new PermissionsObj();
        permissionsObj.setSuperadmin(true);
        return permissionsObj;
    }
}
