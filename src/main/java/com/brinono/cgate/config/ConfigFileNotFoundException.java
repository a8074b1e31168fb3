/*
 * ConfigException subtype that carries only a caller-supplied message.
 */
package com.brinono.cgate.config;

public class ConfigFileNotFoundException extends ConfigException
{
    public ConfigFileNotFoundException(String s)
    {
        super(s);
    }
}
