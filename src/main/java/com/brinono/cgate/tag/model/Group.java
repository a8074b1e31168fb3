/*
 * Describes a group by two flags, an ordered list of levels and one TagsDLT object; the flags
 * start false and the TagsDLT starts null until set.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Group extends TaggedCBusEntityType
{
    private boolean _area;
    private boolean _phantom;
    private Vector<Level> _levelList = new Vector<Level>();
    private TagsDLT _tagsDLT;

    public boolean getArea()
    {
        return _area;
    }

    public void setArea(boolean area)
    {
        this._area = area;
    }

    public boolean getPhantom()
    {
        return _phantom;
    }

    public void setPhantom(boolean phantom)
    {
        this._phantom = phantom;
    }

    public void addLevel(Level vLevel)
    {
        _levelList.addElement(vLevel);
    }

    public Enumeration<Level> enumerateLevel()
    {
        return _levelList.elements();
    }

    /**
     * A new array on each call; with no levels it is empty, never null.
     */
    public Level[] getLevel()
    {
        return _levelList.toArray(new Level[0]);
    }

    /**
     * Removes only the first level equal to the argument; false when none matched.
     */
    public boolean removeLevel(Level vLevel)
    {
        return _levelList.remove(vLevel);
    }

    public Level getLevel(int index)
    {
        return _levelList.get(index);
    }

    /**
     * Null until setTagsDLT is called.
     */
    public TagsDLT getTagsDLT()
    {
        return _tagsDLT;
    }

    public void setTagsDLT(TagsDLT tagsDLT)
    {
        this._tagsDLT = tagsDLT;
    }
}
