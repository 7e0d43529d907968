/*
 * Holds the inputs and the SQL fragment of one translation as a Lombok data object, built through
 * its builder or its all-arguments constructor.
 */
package com.drarenor.dcc.core.entity.sqlObj;

import com.drarenor.dcc.core.entity.datasource.DataSource;
import com.drarenor.dcc.core.entity.model.DataModel;
import com.drarenor.dcc.core.entity.query.PlaygroundQuery;
import com.drarenor.dcc.core.entity.query.TranslateConfig;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
@AllArgsConstructor
public class SQLTranslateVo {
    PlaygroundQuery playgroundQuery;
    /**
     * Lombok's NonNull makes the constructor, the builder's build and the setter throw
     * NullPointerException when dataModel is null; the other fields may stay null.
     */
    @NonNull DataModel dataModel;
    TranslateConfig translateConfig;
    DataSource ds;
    List<String> fields;
    SQLFragment sqlFragment;
}
