/*
 * Describes one network: its number, signature and external marker as text, a last-verified Date,
 * one Interface and one Languages holder, and five ordered lists for applications, units, units
 * groups, configs and library channel names. Each list is a separate Vector with the same add,
 * enumerate, array-copy, remove-by-equals and get-by-index calls; only units also remove by index,
 * and only configs can be cleared at once. Scalar fields start null and setters replace them
 * without checks.
 */
package com.brinono.cgate.tag.model;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class Network extends TaggedCBusEntityType
{
    /**
     * The network number is kept as text, so 254 is stored as the string 254 and nothing here
     * checks that it is numeric.
     */
    private String _networkNumber;
    private String _networkSignature;
    /**
     * Held by reference: the Date passed to setLastVerified and the one getLastVerified returns
     * are the same object.
     */
    private Date _lastVerified;
    private String _external;
    private Interface _interface;
    private Languages _languages;
    private Vector<Application> _applicationList = new Vector<Application>();
    private Vector<Unit> _unitList = new Vector<Unit>();
    private Vector<UnitsGroup> _unitsGroupList = new Vector<UnitsGroup>();
    private Vector<Config> _configList = new Vector<Config>();
    private Vector<LibraryChannelName> _libraryChannelNameList = new Vector<LibraryChannelName>();

    public String getNetworkNumber()
    {
        return _networkNumber;
    }

    public void setNetworkNumber(String networkNumber)
    {
        this._networkNumber = networkNumber;
    }

    public String getNetworkSignature()
    {
        return _networkSignature;
    }

    public void setNetworkSignature(String networkSignature)
    {
        this._networkSignature = networkSignature;
    }

    public Date getLastVerified()
    {
        return _lastVerified;
    }

    public void setLastVerified(Date lastVerified)
    {
        this._lastVerified = lastVerified;
    }

    public String getExternal()
    {
        return _external;
    }

    public void setExternal(String external)
    {
        this._external = external;
    }

    public Interface getInterface()
    {
        return _interface;
    }

    /**
     * Replaces the single Interface; passing null removes it.
     */
    public void setInterface(Interface vInterface)
    {
        this._interface = vInterface;
    }

    public Languages getLanguages()
    {
        return _languages;
    }

    public void setLanguages(Languages languages)
    {
        this._languages = languages;
    }

    public void addApplication(Application vApplication)
    {
        _applicationList.addElement(vApplication);
    }

    /**
     * Enumerates the live list, and Vector enumerations are not fail-fast, so adding while
     * enumerating throws no exception.
     */
    public Enumeration<Application> enumerateApplication()
    {
        return _applicationList.elements();
    }

    /**
     * A new array of the current applications; changing the array neither adds nor removes
     * applications.
     */
    public Application[] getApplication()
    {
        return _applicationList.toArray(new Application[0]);
    }

    public boolean removeApplication(Application vApplication)
    {
        return _applicationList.remove(vApplication);
    }

    public Application getApplication(int index)
    {
        return _applicationList.get(index);
    }

    public void addUnit(Unit vUnit)
    {
        _unitList.addElement(vUnit);
    }

    public Enumeration<Unit> enumerateUnit()
    {
        return _unitList.elements();
    }

    public Unit[] getUnit()
    {
        return _unitList.toArray(new Unit[0]);
    }

    public boolean removeUnit(Unit vUnit)
    {
        return _unitList.remove(vUnit);
    }

    /**
     * Zero-based; an index equal to the unit count throws ArrayIndexOutOfBoundsException.
     */
    public Unit getUnit(int index)
    {
        return _unitList.get(index);
    }

    /**
     * Returns the removed unit and moves every later unit down one index, so after removing index
     * 0 of three units the old index 2 is index 1.
     */
    public Unit removeUnitAt(int index)
    {
        return _unitList.remove(index);
    }

    public void addUnitsGroup(UnitsGroup vUnitsGroup)
    {
        _unitsGroupList.addElement(vUnitsGroup);
    }

    public Enumeration<UnitsGroup> enumerateUnitsGroup()
    {
        return _unitsGroupList.elements();
    }

    public UnitsGroup[] getUnitsGroup()
    {
        return _unitsGroupList.toArray(new UnitsGroup[0]);
    }

    public boolean removeUnitsGroup(UnitsGroup vUnitsGroup)
    {
        return _unitsGroupList.remove(vUnitsGroup);
    }

    public UnitsGroup getUnitsGroup(int index)
    {
        return _unitsGroupList.get(index);
    }

    public void addConfig(Config vConfig)
    {
        _configList.addElement(vConfig);
    }

    public Enumeration<Config> enumerateConfig()
    {
        return _configList.elements();
    }

    public Config[] getConfig()
    {
        return _configList.toArray(new Config[0]);
    }

    public boolean removeConfig(Config vConfig)
    {
        return _configList.remove(vConfig);
    }

    public Config getConfig(int index)
    {
        return _configList.get(index);
    }

    /**
     * Empties the config list only; the other four lists are not touched.
     */
    public void removeAllConfig()
    {
        _configList.clear();
    }

    public void addLibraryChannelName(LibraryChannelName vLibraryChannelName)
    {
        _libraryChannelNameList.addElement(vLibraryChannelName);
    }

    public Enumeration<LibraryChannelName> enumerateLibraryChannelName()
    {
        return _libraryChannelNameList.elements();
    }

    public LibraryChannelName[] getLibraryChannelName()
    {
        return _libraryChannelNameList.toArray(new LibraryChannelName[0]);
    }

    /**
     * Removes the first equal entry, returning false when none is equal.
     */
    public boolean removeLibraryChannelName(LibraryChannelName vLibraryChannelName)
    {
        return _libraryChannelNameList.remove(vLibraryChannelName);
    }

    public LibraryChannelName getLibraryChannelName(int index)
    {
        return _libraryChannelNameList.get(index);
    }
}
