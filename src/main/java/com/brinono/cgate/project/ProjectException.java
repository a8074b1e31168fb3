/*
 * ProjectNameInvalidException, ProjectNotLoadedException and ProjectTagUpdateException extend this
 * message-only checked exception.
 */
package com.brinono.cgate.project;

public class ProjectException extends Exception
{
    public ProjectException(String message)
    {
        super(message);
    }
}
