/*
 * Subtype of ParameterException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class ParameterOutOfRangeException extends ParameterException
{
    public ParameterOutOfRangeException(String s)
    {
        super(s);
    }
}
