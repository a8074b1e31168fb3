/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.brinono.cgate.cbus.core;

public class CBusUnitSpecException extends RuntimeException {

  public CBusUnitSpecException(String message) {
    super(message);
  }

}
