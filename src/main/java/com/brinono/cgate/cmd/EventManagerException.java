package com.brinono.cgate.cmd;

/**
 * Thrown when an event setting given to a session connection cannot be applied.
 */
public class EventManagerException extends Exception {

    public EventManagerException(String message) {
        super(message);
    }
}
