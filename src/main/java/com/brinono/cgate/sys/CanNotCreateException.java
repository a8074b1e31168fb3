/*
 * Subtype of AddressParseException, so handlers for that type also catch it.
 */
package com.brinono.cgate.sys;

public class CanNotCreateException extends AddressParseException
{
    public CanNotCreateException()
    {
        super();
    }

    public CanNotCreateException(String s)
    {
        super(s);
    }
}
