package com.drarenor.dcc.core.constant.datasource;

/**
 * PostgreSQL dialect constants.
 */
public interface PgConstants {
    /**
     * Alias format: a double-quoted name.
     */
    String KEYWORD_TABLE = "\"%s\"";
}
