/*
 * Subtype of TagException, so handlers for that type catch it too.
 */
package com.brinono.cgate.tag;

public class TagAddressException extends TagException
{
    public TagAddressException(String message)
    {
        super(message);
    }
}
