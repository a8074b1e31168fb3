/*
 * Subtype of ParameterException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class ParameterNotFoundException extends ParameterException
{
    public ParameterNotFoundException(String s)
    {
        super(s);
    }
}
