package com.drarenor.dcc.core.constant.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * SQL Server dialect constants: a bit column takes 0, 1 or the strings true and false.
 */
public interface SqlServerSQLConstants {
    /**
     * Values a boolean field may be compared with, in lower case.
     */
    List<String> BOOL_LEGAL_VALUE = Arrays.asList("true", "false", "0", "1");
}
