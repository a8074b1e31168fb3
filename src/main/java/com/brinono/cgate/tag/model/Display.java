/*
 * Keeps an ordered, Vector-backed list of properties; the array getter copies the list while the
 * enumeration walks it live.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Display extends OIDType
{
    private Vector<Property> _propertyList = new Vector<Property>();

    public void addProperty(Property vProperty)
    {
        _propertyList.addElement(vProperty);
    }

    public Enumeration<Property> enumerateProperty()
    {
        return _propertyList.elements();
    }

    public Property[] getProperty()
    {
        return _propertyList.toArray(new Property[0]);
    }

    public boolean removeProperty(Property vProperty)
    {
        return _propertyList.remove(vProperty);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index below 0 or at or past the size.
     */
    public Property getProperty(int index)
    {
        return _propertyList.get(index);
    }
}
