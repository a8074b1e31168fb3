/*
 * Checked exception that carries only a message string.
 */
package com.brinono.cgate.cgl;

public class CglException extends Exception
{
    public CglException(String message)
    {
        super(message);
    }
}
