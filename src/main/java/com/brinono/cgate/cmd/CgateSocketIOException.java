package com.brinono.cgate.cmd;

import java.io.IOException;

/**
 * Thrown when the output of a command session can no longer be written.
 */
public class CgateSocketIOException extends IOException {

    public CgateSocketIOException(String message) {
        super(message);
    }
}
