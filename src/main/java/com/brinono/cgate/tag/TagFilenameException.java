/*
 * Subtype of TagException, so handlers for that type catch it too.
 */
package com.brinono.cgate.tag;

public class TagFilenameException extends TagException
{
    public TagFilenameException(String message)
    {
        super(message);
    }
}
