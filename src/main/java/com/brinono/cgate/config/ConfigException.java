/*
 * Checked message-only exception that the other Config...Exception classes extend.
 */
package com.brinono.cgate.config;

public class ConfigException extends Exception
{
    public ConfigException(String s)
    {
        super(s);
    }
}
