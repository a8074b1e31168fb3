/*
 * ConfigException subtype whose only constructor sets a fixed message.
 */
package com.brinono.cgate.config;

public class ConfigValueNotDifferentException extends ConfigException
{
    public ConfigValueNotDifferentException()
    {
        super("Value is not different");
    }
}
