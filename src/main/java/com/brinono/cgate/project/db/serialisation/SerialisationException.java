/*
 * Checked exception that carries only a message and no cause.
 */
package com.brinono.cgate.project.db.serialisation;

public class SerialisationException extends Exception
{
    public SerialisationException(String message)
    {
        super(message);
    }
}
