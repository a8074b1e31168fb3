/*
 * An address, a name and a list of levels; with no setters, only the returned levels list can be
 * changed through this class.
 */
package com.brinono.cgate.cgl.model;

import java.util.ArrayList;
import java.util.List;

public class Group
{
    private int address;
    private String name;
    private List<Level> levels = new ArrayList<Level>();

    public int getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }

    public List<Level> getLevels()
    {
        return levels;
    }
}
