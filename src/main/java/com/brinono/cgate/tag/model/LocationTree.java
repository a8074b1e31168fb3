/*
 * Root list of top-level Location objects, each of which may hold its own children; the list is a
 * Vector in insertion order.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class LocationTree extends OIDType
{
    private Vector<Location> _locationList = new Vector<Location>();

    public void addLocation(Location vLocation)
    {
        _locationList.addElement(vLocation);
    }

    public Enumeration<Location> enumerateLocation()
    {
        return _locationList.elements();
    }

    public Location[] getLocation()
    {
        return _locationList.toArray(new Location[0]);
    }

    public boolean removeLocation(Location vLocation)
    {
        return _locationList.remove(vLocation);
    }

    /**
     * Reaches only top-level entries by index.
     */
    public Location getLocation(int index)
    {
        return _locationList.get(index);
    }
}
