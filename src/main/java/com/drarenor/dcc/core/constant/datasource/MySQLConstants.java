package com.drarenor.dcc.core.constant.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * MySQL dialect constants.
 */
public interface MySQLConstants {
    /**
     * Values a boolean field may be compared with, in lower case.
     */
    List<String> BOOL_LEGAL_VALUE = Arrays.asList("true", "false", "0", "1");
}
