/*
 * Checked exception with an optional message; address-related exceptions extend it.
 */
package com.brinono.cgate.sys;

public class AddressParseException extends Exception
{
    public AddressParseException()
    {
        super();
    }

    public AddressParseException(String s)
    {
        super(s);
    }
}
