/*
 * Subtype of MethodException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class MethodNotFoundException extends MethodException
{
    public MethodNotFoundException(String s)
    {
        super(s);
    }
}
