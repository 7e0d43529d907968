/*
 * Parameters for one query against a data source: the SQL text or a view or table name, the
 * connection descriptor, and paging settings. Lombok generates the builder, constructors and
 * accessors.
 */
package com.drarenor.dcc.core.entity.datasource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class DataSourceRequest {

    protected String query;

    protected String viewName;

    protected DataSource datasource;

    protected String table;

    /**
     * Builder.Default keeps 50 and 1 when the object is built with the builder. pageable has no
     * such annotation, but the builder still leaves it false.
     */
    @Builder.Default
    private Integer pageSize = 50;

    @Builder.Default
    private Integer page = 1;

    private boolean pageable = false;
}
