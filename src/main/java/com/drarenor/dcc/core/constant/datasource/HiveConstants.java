package com.drarenor.dcc.core.constant.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * Hive dialect constants.
 */
public interface HiveConstants {
    /**
     * Values a boolean field may be compared with, in lower case.
     */
    List<String> BOOL_LEGAL_VALUE = Arrays.asList("true", "false");

    /**
     * Alias format: a backquoted name.
     */
    String KEYWORD_TABLE = "`%s`";
}
