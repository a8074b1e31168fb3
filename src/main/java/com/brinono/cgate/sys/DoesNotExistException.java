/*
 * Subtype of AddressParseException, so handlers for that type also catch it.
 */
package com.brinono.cgate.sys;

public class DoesNotExistException extends AddressParseException
{
    public DoesNotExistException()
    {
        super();
    }

    public DoesNotExistException(String s)
    {
        super(s);
    }
}
