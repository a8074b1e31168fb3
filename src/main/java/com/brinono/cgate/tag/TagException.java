/*
 * Checked exception with a message; five Tag exceptions extend it as subtypes.
 */
package com.brinono.cgate.tag;

public class TagException extends Exception
{
    public TagException(String message)
    {
        super(message);
    }
}
