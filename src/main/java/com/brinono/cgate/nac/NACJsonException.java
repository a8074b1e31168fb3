/*
 * Checked message-only exception, extended by NACJsonOrphanObjectException.
 */
package com.brinono.cgate.nac;

public class NACJsonException extends Exception
{
    public NACJsonException(String message)
    {
        super(message);
    }
}
