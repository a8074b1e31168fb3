/*
 * Subtype of ParameterException, so handlers for that type catch it too.
 */
package com.brinono.cgate.sys.expose;

public class ParameterSecurityException extends ParameterException
{
    public ParameterSecurityException(String s)
    {
        super(s);
    }
}
