/*
 * Checks that ExceptionManager passes an exception to the handler set last. The handler is global,
 * so the finally block restores the default before the assertion runs.
 */
package com.drarenor.dcc.core.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExceptionManagerTest {

    @Test
    void handsExceptionToHandlerSet() {
        List<Exception> handled = new ArrayList<>();
        Exception e = new NotFoundException("model 7");
        try {
            ExceptionManager.setHandler(handled::add);
            ExceptionManager.handleException(e);
        } finally {
            ExceptionManager.setHandler(new DefaultExceptionHandler());
        }
        assertEquals(List.of(e), handled);
    }
}
