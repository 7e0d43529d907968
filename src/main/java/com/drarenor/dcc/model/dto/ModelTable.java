/*
 * A source table as listed for modelling: id, code, name, its own data source type, and its
 * columns, each with an id, a name and a database type name.
 */
package com.drarenor.dcc.model.dto;

import lombok.Data;

import java.util.List;

@Data
public class ModelTable {

    private Long id;

    private String code;

    private String name;

    /**
     * 表自身的数据源类型, SQLConstants.DB_MAP 的键
     */
    private Integer dataSourceType;

    private List<Field> fields;

    @Data
    public static class Field {

        private Long id;

        private String name;

        /**
         * 字段的数据库类型名
         */
        private String dataType;
    }
}
