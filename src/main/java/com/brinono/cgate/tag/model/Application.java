/*
 * Holds an application's groups, network variables and devices as three separate lists that keep
 * insertion order and accept duplicates and null. Each list is a Vector, so single calls are
 * synchronized; the array getters return a fresh snapshot while the enumerations read the live
 * list.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Application extends TaggedCBusEntityType
{
    private Vector<Group> _groupList = new Vector<Group>();
    private Vector<NetVar> _netVarList = new Vector<NetVar>();
    private Vector<Device> _deviceList = new Vector<Device>();

    public void addGroup(Group vGroup)
    {
        _groupList.addElement(vGroup);
    }

    public Enumeration<Group> enumerateGroup()
    {
        return _groupList.elements();
    }

    /**
     * The array is new on each call, so changing it leaves the list alone, but its elements are
     * the same objects the list holds.
     */
    public Group[] getGroup()
    {
        return _groupList.toArray(new Group[0]);
    }

    /**
     * Matches by equals and removes only the first match; returns false when nothing matched.
     */
    public boolean removeGroup(Group vGroup)
    {
        return _groupList.remove(vGroup);
    }

    /**
     * An index outside 0 to size minus 1 throws ArrayIndexOutOfBoundsException.
     */
    public Group getGroup(int index)
    {
        return _groupList.get(index);
    }

    /**
     * Later groups shift down one place: after removing index 3 of five, index 3 holds what was at
     * index 4.
     */
    public Group removeGroupAt(int index)
    {
        return _groupList.remove(index);
    }

    public void addNetVar(NetVar vNetVar)
    {
        _netVarList.addElement(vNetVar);
    }

    public Enumeration<NetVar> enumerateNetVar()
    {
        return _netVarList.elements();
    }

    public NetVar[] getNetVar()
    {
        return _netVarList.toArray(new NetVar[0]);
    }

    public boolean removeNetVar(NetVar vNetVar)
    {
        return _netVarList.remove(vNetVar);
    }

    public NetVar getNetVar(int index)
    {
        return _netVarList.get(index);
    }

    public void addDevice(Device vDevice)
    {
        _deviceList.addElement(vDevice);
    }

    public Enumeration<Device> enumerateDevice()
    {
        return _deviceList.elements();
    }

    public Device[] getDevice()
    {
        return _deviceList.toArray(new Device[0]);
    }

    public boolean removeDevice(Device vDevice)
    {
        return _deviceList.remove(vDevice);
    }

    public Device getDevice(int index)
    {
        return _deviceList.get(index);
    }
}
