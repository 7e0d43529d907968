/*
 * CustomException subtype that DefaultExceptionHandler logs under its own validation label.
 */
package com.drarenor.dcc.core.exception;

public class ValidationException extends CustomException {
    public ValidationException(String message) {
        super(message);
    }
}
