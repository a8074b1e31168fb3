/*
 * ProjectException subtype that adds no state beyond its message.
 */
package com.brinono.cgate.project;

public class ProjectNameInvalidException extends ProjectException
{
    public ProjectNameInvalidException(String message)
    {
        super(message);
    }
}
