/*
 * Gathers the parts a dialect fills into its select: the joined table clause, the x and y field
 * lists, where lists, grouping and order, paging, a show type and dialect switches such as the
 * Oracle flag and keyword prefix. Built only through the builder, so each boolean stays false
 * unless set.
 */
package com.drarenor.dcc.core.entity.query;

import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.sqlObj.SQLObj;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 生成查询sql的入参
 */
@Data
@Builder
public class PlaygroundQueryDTO {
    private String tableSqlJoin;
    private List<SQLObj> xFields;
    private List<SQLObj> yFields;
    private List<String> yWheres;
    private List<String> wheres;
    private boolean groupFlag;
    private List<SQLObj> orders;
    private PlaygroundPage page;
    private Integer showType;
    private boolean distinct;
    private DataModel dataModel;
    private boolean useGroupUseAlias;
    private boolean useGroupUseOriginal;
    private boolean isOracle;
    private String keywordPrefix;
    private List<String> queryFields;
}
