/*
 * Subtype of TagException, so handlers for that type catch it too.
 */
package com.brinono.cgate.tag;

public class TagReadException extends TagException
{
    public TagReadException(String message)
    {
        super(message);
    }
}
