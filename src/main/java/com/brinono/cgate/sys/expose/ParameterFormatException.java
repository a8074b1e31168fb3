/*
 * Subtype of ParameterException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class ParameterFormatException extends ParameterException
{
    public ParameterFormatException(String s)
    {
        super(s);
    }
}
