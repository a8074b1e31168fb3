/*
 * Common base for tagged entities: a tag name, an address string, a Display reference and an
 * ordered list of location references, plus the inherited OID. The strings and the display are
 * null until set. Location references can be added, enumerated, read as a snapshot array, read by
 * index and counted, but this class offers no way to remove them.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class TaggedCBusEntityType extends OIDType
{
    private String _tagName;
    private String _address;
    private Display _display;
    /**
     * Starts empty, so getLocationReferenceCount() is 0 and the array getter returns a zero-length
     * array before any reference is added.
     */
    private Vector<LocationReference> _locationReferenceList = new Vector<LocationReference>();

    public String getTagName()
    {
        return _tagName;
    }

    public void setTagName(String tagName)
    {
        this._tagName = tagName;
    }

    public String getAddress()
    {
        return _address;
    }

    public void setAddress(String address)
    {
        this._address = address;
    }

    public Display getDisplay()
    {
        return _display;
    }

    public void setDisplay(Display display)
    {
        this._display = display;
    }

    public void addLocationReference(LocationReference vLocationReference)
    {
        _locationReferenceList.addElement(vLocationReference);
    }

    public Enumeration<LocationReference> enumerateLocationReference()
    {
        return _locationReferenceList.elements();
    }

    public LocationReference[] getLocationReference()
    {
        // Builds a new array on each call; changing it does not touch the list.
        return _locationReferenceList.toArray(new LocationReference[0]);
    }

    public LocationReference getLocationReference(int index)
    {
        return _locationReferenceList.get(index);
    }

    public int getLocationReferenceCount()
    {
        return _locationReferenceList.size();
    }
}
