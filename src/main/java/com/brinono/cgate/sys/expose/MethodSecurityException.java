/*
 * Subtype of MethodException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class MethodSecurityException extends MethodException
{
    public MethodSecurityException(String s)
    {
        super(s);
    }
}
