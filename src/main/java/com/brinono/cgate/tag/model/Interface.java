/*
 * Describes an interface by a type string, an address string and an ordered property list; besides
 * single adds and removals it can replace or empty the whole list.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Interface extends OIDType
{
    private String _interfaceType;
    private String _interfaceAddress;
    private Vector<Property> _propertyList = new Vector<Property>();

    public String getInterfaceType()
    {
        return _interfaceType;
    }

    public void setInterfaceType(String interfaceType)
    {
        this._interfaceType = interfaceType;
    }

    public String getInterfaceAddress()
    {
        return _interfaceAddress;
    }

    public void setInterfaceAddress(String interfaceAddress)
    {
        this._interfaceAddress = interfaceAddress;
    }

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

    public Property getProperty(int index)
    {
        return _propertyList.get(index);
    }

    /**
     * Clears before copying, so a null array throws NullPointerException after the old properties
     * are already gone; an empty array leaves the list empty.
     */
    public void setProperty(Property[] array)
    {
        _propertyList.clear();
        for (int i = 0; i < array.length; i++)
        {
            _propertyList.addElement(array[i]);
        }
    }

    /**
     * Same effect as setProperty with an empty array.
     */
    public void removeAllProperty()
    {
        _propertyList.clear();
    }
}
