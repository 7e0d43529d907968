package com.drarenor.dcc.core.constant.datasource;

import java.util.Arrays;
import java.util.List;

/**
 * Impala dialect constants.
 */
public interface ImpalaConstants {
    /**
     * Values a boolean field may be compared with, in lower case.
     */
    List<String> BOOL_LEGAL_VALUE = Arrays.asList("true", "false");
}
