/*
 * Routes exceptions to one static, process-wide handler that starts as DefaultExceptionHandler.
 */
package com.drarenor.dcc.core.exception;

public class ExceptionManager {
    private static ExceptionHandler handler = new DefaultExceptionHandler(); // 默认处理器

    // 允许用户在构造时指定异常处理器
    public ExceptionManager(ExceptionHandler customHandler) {
        // Writes the static field, so creating any instance swaps the handler for every caller.
        handler = customHandler;
    }

    public static void setHandler(ExceptionHandler customHandler) {
        // A null argument is ignored, keeping the current handler.
        if (customHandler != null) {
            handler = customHandler;
        }
    }

    public static void handleException(Exception e) {
        handler.handleException(e);
    }
}
