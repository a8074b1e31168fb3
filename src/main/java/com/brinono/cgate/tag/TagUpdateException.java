/*
 * Subtype of TagException, so handlers for that type catch it too.
 */
package com.brinono.cgate.tag;

public class TagUpdateException extends TagException
{
    public TagUpdateException(String message)
    {
        super(message);
    }
}
