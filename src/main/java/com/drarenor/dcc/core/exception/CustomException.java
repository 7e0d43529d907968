/*
 * Unchecked base exception that carries only a message; NotFoundException and ValidationException
 * extend it.
 */
package com.drarenor.dcc.core.exception;

public class CustomException extends RuntimeException {
    public CustomException(String message) {
        super(message);
    }
}
