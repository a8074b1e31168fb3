/*
 * ProjectException subtype that carries only a message, so it can be caught separately by type.
 */
package com.brinono.cgate.project;

public class ProjectNotLoadedException extends ProjectException
{
    public ProjectNotLoadedException(String message)
    {
        super(message);
    }
}
