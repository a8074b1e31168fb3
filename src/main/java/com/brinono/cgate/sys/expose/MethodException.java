/*
 * Checked exception that always carries a message; MethodNotFound, MethodParameter and
 * MethodSecurity extend it.
 */
package com.brinono.cgate.sys.expose;

public class MethodException extends Exception
{
    public MethodException(String s)
    {
        super(s);
    }
}
