package com.drarenor.dcc.core.constant.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * Oracle dialect constants: Oracle stores booleans as numbers.
 */
public interface OracleConstants {
    /**
     * Values a boolean field may be compared with, in lower case.
     */
    List<String> BOOL_LEGAL_VALUE = Arrays.asList("0", "1");
}
