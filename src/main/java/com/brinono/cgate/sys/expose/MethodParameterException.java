/*
 * Subtype of MethodException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class MethodParameterException extends MethodException
{
    public MethodParameterException(String s)
    {
        super(s);
    }
}
