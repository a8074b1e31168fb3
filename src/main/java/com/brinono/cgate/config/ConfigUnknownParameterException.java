/*
 * ConfigException subtype with a default message; Project.findProperty catches it and returns
 * null.
 */
package com.brinono.cgate.config;

public class ConfigUnknownParameterException extends ConfigException
{
    public ConfigUnknownParameterException()
    {
        super("Unknown parameter");
    }

    public ConfigUnknownParameterException(String s)
    {
        super(s);
    }
}
