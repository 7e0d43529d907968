package com.drarenor.dcc.core.entity.query;

import java.util.List;

import lombok.Data;

/**
 * 权限
 */
@Data
public class PermissionsObj {
    /**
     * 是否超级管理员, 超级管理员不受列权限限制
     */
    private Boolean superadmin;
    /**
     * 无权限的字段
     */
    private List<String> colPermission;
    /**
     * 数据(行)权限条件
     */
    private PlaygroundFilter rowPermission;
}
