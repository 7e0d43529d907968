package com.drarenor.dcc.model.dto;

import lombok.Data;

import java.util.List;

/**
 * 函数转换入参
 */
@Data
public class FastbootDTO {

    /**
     * 数据源类型, SQLConstants.DB_MAP 的键
     */
    private Integer dbType;

    /**
     * 数据源类型名, 由 dbType 得出
     */
    private String databaseType;

    /**
     * 0 日期, 1 日期时间, 2 截取, 3 拼接
     */
    private Integer func;

    /**
     * 日期格式, 见 FastbootEnum
     */
    private String format;

    private List<String> params;
}
