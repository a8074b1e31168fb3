/*
 * Checked exception that always carries a message; five Parameter exceptions extend it.
 */
package com.brinono.cgate.sys.expose;

public class ParameterException extends Exception
{
    public ParameterException(String s)
    {
        super(s);
    }
}
