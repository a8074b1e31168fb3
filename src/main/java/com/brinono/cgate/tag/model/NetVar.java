/*
 * Holds an ordered, Vector-backed list of Level entries, the same type Group uses for its levels;
 * there is no removal by index.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class NetVar extends TaggedCBusEntityType
{
    private Vector<Level> _levelList = new Vector<Level>();

    public void addLevel(Level vLevel)
    {
        _levelList.addElement(vLevel);
    }

    public Enumeration<Level> enumerateLevel()
    {
        return _levelList.elements();
    }

    public Level[] getLevel()
    {
        return _levelList.toArray(new Level[0]);
    }

    public boolean removeLevel(Level vLevel)
    {
        return _levelList.remove(vLevel);
    }

    /**
     * Out-of-range indexes throw ArrayIndexOutOfBoundsException.
     */
    public Level getLevel(int index)
    {
        return _levelList.get(index);
    }
}
