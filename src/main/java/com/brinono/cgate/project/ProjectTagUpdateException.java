/*
 * Thrown by Project.updateUnitTags with the message of a TagUpdateException.
 */
package com.brinono.cgate.project;

public class ProjectTagUpdateException extends ProjectException
{
    public ProjectTagUpdateException(String message)
    {
        super(message);
    }
}
