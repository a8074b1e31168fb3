/*
 * Holds a single OID string, null until set, which the other model classes inherit.
 */
package com.brinono.cgate.tag.model;

public class OIDType
{
    private String _OID;

    public String getOID()
    {
        return _OID;
    }

    public void setOID(String OID)
    {
        this._OID = OID;
    }
}
