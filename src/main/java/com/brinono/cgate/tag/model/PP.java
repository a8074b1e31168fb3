/*
 * A name and value pair that also carries an inherited OID. Both strings are stored exactly as
 * given and stay null until they are set.
 */
package com.brinono.cgate.tag.model;

public class PP extends OIDType
{
    private String _name;
    private String _value;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        this._value = value;
    }
}
