/*
 * A checked exception that carries only a message, handed unchanged to Exception.
 */
package com.brinono.cgate.access;

public class AccessControlException extends Exception
{
    public AccessControlException(String s)
    {
        super(s);
    }
}
