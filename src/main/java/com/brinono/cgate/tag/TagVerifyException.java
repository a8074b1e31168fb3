/*
 * Subtype of TagException, so handlers for that type catch it too.
 */
package com.brinono.cgate.tag;

public class TagVerifyException extends TagException
{
    public TagVerifyException(String message)
    {
        super(message);
    }
}
