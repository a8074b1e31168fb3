/*
 * Holds one name string, null until set, for an installation role.
 */
package com.brinono.cgate.tag.model;

public class Installer extends OIDType
{
    private String _name;

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }
}
