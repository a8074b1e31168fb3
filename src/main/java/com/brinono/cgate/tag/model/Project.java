/*
 * Holds a project's description and five ordered lists (networks, location trees, routes, scenes
 * and configs), on top of the tag name, address, display, location references and OID it inherits.
 * Every list uses the same pattern. Adding appends to the end, enumerating walks the live Vector,
 * the array getter returns a new snapshot array, removing drops the first equal element and
 * reports whether one was found, and the indexed getter reads by position. Only networks have a
 * count, and only configs can be cleared in one call.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Project extends TaggedCBusEntityType
{
    private String _description;
    /**
     * Each list starts empty rather than null, so the getters never have to check for null.
     */
    private Vector<Network> _networkList = new Vector<Network>();
    private Vector<LocationTree> _locationTreeList = new Vector<LocationTree>();
    private Vector<Route> _routeList = new Vector<Route>();
    private Vector<Scene> _sceneList = new Vector<Scene>();
    private Vector<Config> _configList = new Vector<Config>();

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        this._description = description;
    }

    public void addNetwork(Network vNetwork)
    {
        _networkList.addElement(vNetwork);
    }

    /**
     * The Enumeration reads the Vector itself, not a copy, so additions or removals made while it
     * is being walked show up in it.
     */
    public Enumeration<Network> enumerateNetwork()
    {
        return _networkList.elements();
    }

    public Network[] getNetwork()
    {
        // Passing a zero-length array makes toArray allocate one of the exact size. An empty list
        // therefore gives an empty array rather than null, and changing that array leaves the list
        // unchanged.
        return _networkList.toArray(new Network[0]);
    }

    public boolean removeNetwork(Network vNetwork)
    {
        // Returns false and changes nothing when the network is absent; if the same network was
        // added twice, one copy remains.
        return _networkList.remove(vNetwork);
    }

    public Network getNetwork(int index)
    {
        // The index runs from 0 to getNetworkCount() minus 1; outside that range Vector.get throws
        // ArrayIndexOutOfBoundsException.
        return _networkList.get(index);
    }

    public int getNetworkCount()
    {
        return _networkList.size();
    }

    public void addLocationTree(LocationTree vLocationTree)
    {
        _locationTreeList.addElement(vLocationTree);
    }

    public Enumeration<LocationTree> enumerateLocationTree()
    {
        return _locationTreeList.elements();
    }

    public LocationTree[] getLocationTree()
    {
        return _locationTreeList.toArray(new LocationTree[0]);
    }

    public boolean removeLocationTree(LocationTree vLocationTree)
    {
        return _locationTreeList.remove(vLocationTree);
    }

    public LocationTree getLocationTree(int index)
    {
        return _locationTreeList.get(index);
    }

    public void addRoute(Route vRoute)
    {
        _routeList.addElement(vRoute);
    }

    public Enumeration<Route> enumerateRoute()
    {
        return _routeList.elements();
    }

    public Route[] getRoute()
    {
        return _routeList.toArray(new Route[0]);
    }

    public boolean removeRoute(Route vRoute)
    {
        return _routeList.remove(vRoute);
    }

    public Route getRoute(int index)
    {
        return _routeList.get(index);
    }

    public void addScene(Scene vScene)
    {
        _sceneList.addElement(vScene);
    }

    public Enumeration<Scene> enumerateScene()
    {
        return _sceneList.elements();
    }

    public Scene[] getScene()
    {
        return _sceneList.toArray(new Scene[0]);
    }

    public boolean removeScene(Scene vScene)
    {
        return _sceneList.remove(vScene);
    }

    public Scene getScene(int index)
    {
        return _sceneList.get(index);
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

    public void removeAllConfig()
    {
        // Empties only the config list; networks, location trees, routes and scenes keep their
        // entries.
        _configList.clear();
    }
}
