/*
 * Logs every exception at error level with its stack trace, labelling it as NotFoundException,
 * ValidationException or general; nothing is rethrown.
 */
package com.drarenor.dcc.core.exception;

import lombok.extern.slf4j.Slf4j;

// 各类异常都只打印日志
@Slf4j
public class DefaultExceptionHandler implements ExceptionHandler {
    @Override
    public void handleException(Exception e) {
        // A CustomException that is neither subtype falls through to the general message.
        if (e instanceof NotFoundException) {
            log.error("Handling NotFoundException: {}", e.getMessage(), e);
        } else if (e instanceof ValidationException) {
            log.error("Handling ValidationException: {}", e.getMessage(), e);
        } else {
            log.error("Handling General Exception: {}", e.getMessage(), e);
        }
    }
}
