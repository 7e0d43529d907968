/*
 * Throws CustomException to report a failed check.
 */
package com.drarenor.dcc.core.exception;

import lombok.extern.slf4j.Slf4j;

/**
 * 通用断言工具类
 * 用于通用判断逻辑
 *
 */
@Slf4j
public class Asserts {


    public static void fail(String message) {
        throw new CustomException(message);
    }

    /**
     * Throws only when status is true, so pass the failure condition, not the success condition.
     */
    public static void fail(boolean status,String message) {
        if (status) {
            fail(message);
        }
    }

}
