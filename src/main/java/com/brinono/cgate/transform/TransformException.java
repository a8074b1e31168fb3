/*
 * A checked exception that carries only a message, with no cause attached.
 */
package com.brinono.cgate.transform;

public class TransformException extends Exception
{
    public TransformException(String message)
    {
        super(message);
    }
}
