/*
 * Callback contract that ExceptionManager hands each exception to.
 */
package com.drarenor.dcc.core.exception;

public interface ExceptionHandler {
    void handleException(Exception e);
}
