/*
 * Refers to a location by a single string rather than holding a Location object.
 */
package com.brinono.cgate.tag.model;

public class LocationReference extends OIDType
{
    private String _location;

    public String getLocation()
    {
        return _location;
    }

    public void setLocation(String location)
    {
        this._location = location;
    }
}
