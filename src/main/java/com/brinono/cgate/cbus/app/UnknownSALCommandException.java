/*
 * A checked exception holding only a message, passed straight to Exception.
 */
package com.brinono.cgate.cbus.app;

public class UnknownSALCommandException extends Exception {

    public UnknownSALCommandException(String message) {
        super(message);
    }
}
