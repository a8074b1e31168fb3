/*
 * NACJsonException subtype that adds nothing but its own type to catch on.
 */
package com.brinono.cgate.nac;

public class NACJsonOrphanObjectException extends NACJsonException
{
    public NACJsonOrphanObjectException(String message)
    {
        super(message);
    }
}
