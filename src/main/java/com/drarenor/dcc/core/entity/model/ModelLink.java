package com.drarenor.dcc.core.entity.model;

import com.drarenor.dcc.core.entity.query.PlaygroundFilter;
import lombok.Data;

/**
 * The explicit path getters below replace the ones Lombok would generate.
 */
@Data
public class ModelLink {
    private String sourceTable;
    private Long sourceModelId;
    private String sourceField;
    private String sourcePath;
    private String sourceName;
    private String targetTable;
    private Long targetModelId;
    private String targetField;
    private String targetPath;
    private String targetName;
    private String mainField;
    private String type = "1";
    private String unionType = "inner";
    private Integer releaseFlag = 0;
    /**
     * Each new link gets its own filter instance, never a shared one.
     */
    private PlaygroundFilter filter = new PlaygroundFilter();
    private String logical = "and";
    private String sourceType;
    private String targetType;

    // Falls back to the table name when no path is set
    public String getSourcePath() {
        // Only null falls back; an empty path is returned as is.
        return null == this.sourcePath ? this.sourceTable : this.sourcePath;
    }

    // Falls back to the table name when no path is set
    public String getTargetPath() {
        return null == this.targetPath ? this.targetTable : this.targetPath;
    }
}
