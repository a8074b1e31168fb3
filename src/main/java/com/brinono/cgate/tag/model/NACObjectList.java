/*
 * Keeps NACObject entries in insertion order in a Vector; the array getter returns a fresh copy,
 * the enumeration reads the list live, and removal by object drops only the first equal entry.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class NACObjectList extends TaggedCBusEntityType
{
    private Vector<NACObject> _nACObjectList = new Vector<NACObject>();

    public void addNACObject(NACObject vNACObject)
    {
        _nACObjectList.addElement(vNACObject);
    }

    public Enumeration<NACObject> enumerateNACObject()
    {
        return _nACObjectList.elements();
    }

    public NACObject[] getNACObject()
    {
        return _nACObjectList.toArray(new NACObject[0]);
    }

    public boolean removeNACObject(NACObject vNACObject)
    {
        return _nACObjectList.remove(vNACObject);
    }

    public NACObject getNACObject(int index)
    {
        return _nACObjectList.get(index);
    }
}
