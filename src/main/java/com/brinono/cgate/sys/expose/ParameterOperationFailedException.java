/*
 * Subtype of ParameterException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class ParameterOperationFailedException extends ParameterException
{
    public ParameterOperationFailedException(String s)
    {
        super(s);
    }
}
