/*
 * A checked exception holding only a message, passed straight to Exception.
 */
package com.brinono.cgate.cbus.app;

public class SALParameterRangeException extends Exception {

    public SALParameterRangeException(String message) {
        super(message);
    }
}
