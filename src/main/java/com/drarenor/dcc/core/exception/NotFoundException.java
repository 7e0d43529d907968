/*
 * CustomException subtype that DefaultExceptionHandler logs under its own not-found label.
 */
package com.drarenor.dcc.core.exception;

public class NotFoundException extends CustomException {
    public NotFoundException(String message) {
        super(message);
    }
}
