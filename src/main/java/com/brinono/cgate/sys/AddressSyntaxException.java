/*
 * Subtype of AddressParseException, so handlers for that type also catch it.
 */
package com.brinono.cgate.sys;

public class AddressSyntaxException extends AddressParseException
{
    public AddressSyntaxException()
    {
        super();
    }

    public AddressSyntaxException(String s)
    {
        super(s);
    }
}
