package com.brinono.cgate.cmd;

/**
 * Thrown when a request on the command interface cannot be carried out, such as a stop request
 * for an unknown command id.
 */
public class CommandInterfaceException extends Exception {

    public CommandInterfaceException(String message) {
        super(message);
    }
}
