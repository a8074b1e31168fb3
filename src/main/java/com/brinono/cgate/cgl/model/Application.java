/*
 * An address, a name and a list of groups; with no setters, only the returned groups list can be
 * changed through this class.
 */
package com.brinono.cgate.cgl.model;

import java.util.ArrayList;
import java.util.List;

public class Application
{
    private int address;
    private String name;
    private List<Group> groups = new ArrayList<Group>();

    public int getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }

    public List<Group> getGroups()
    {
        return groups;
    }
}
