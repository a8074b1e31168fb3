/*
 * A named node holding child Location objects, so locations form a tree of any depth; the children
 * keep insertion order in a Vector.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Location extends OIDType
{
    private String _name;
    private Vector<Location> _locationList = new Vector<Location>();

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public void addLocation(Location vLocation)
    {
        _locationList.addElement(vLocation);
    }

    public Enumeration<Location> enumerateLocation()
    {
        return _locationList.elements();
    }

    /**
     * Returns the direct children only, copied into a new array.
     */
    public Location[] getLocation()
    {
        return _locationList.toArray(new Location[0]);
    }

    /**
     * Removes only a direct child; grandchildren are not searched.
     */
    public boolean removeLocation(Location vLocation)
    {
        return _locationList.remove(vLocation);
    }

    public Location getLocation(int index)
    {
        return _locationList.get(index);
    }
}
