/*
 * Translation result: the SQL returning the rows and the SQL counting them, both of which the
 * example prints.
 */
package com.drarenor.dcc.core.entity.sqlObj;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 翻译结果: 查询sql与总数sql
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SQLFragment {
    private String selectSql;
    private String totalSql;
}
