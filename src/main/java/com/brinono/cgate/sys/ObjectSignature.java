package com.brinono.cgate.sys;

import unnamed.ObjectBase;
import unnamed.TagNameSource;

/**
 * The name, parent and event level of one object; its address is built from this chain.
 */
public final class ObjectSignature
{

    public ObjectSignature()
    {
        // Takes the global level current at construction; a later setGlobalLevel does not reach
        // signatures that already exist.
        eventLevel = globalLevel;
    }

    /**
     * Names the object below its parent: the address is the parent's address, "/" and the name. A
     * physical object (a unit and what it holds) sits under "p/" of a parent that is not physical
     * itself, e.g. unit 56 of network //HOME/254 is //HOME/254/p/56. Without a parent the name is
     * the whole address.
     */
    public final void setName(String s, ObjectBase objectbase, boolean flag)
    {
        name = s;
        physical = flag;
        // Only the parent's signature is kept, and its address is read again on every getAddress
        // call.
        parent = objectbase == null ? null : objectbase.getSignature();
    }

    public final void setName(int i, ObjectBase objectbase, boolean flag)
    {
        setName(Integer.toString(i), objectbase, flag);
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Built when asked, so that an object named before its parent still gets the parent's address.
     */
    public final String getAddress()
    {
        if(parent == null)
            return name;
        String s = parent.getAddress();
        // An unnamed signature anywhere up the chain makes the whole address null.
        if(s == null || name == null)
            return null;
        // The "/p/" step is added once, where the chain turns physical: a physical child named 1
        // under the physical //HOME/254/p/56 gives //HOME/254/p/56/1.
        return (new StringBuilder(s)).append(physical && !parent.physical ? "/p/" : "/").append(name).toString();
    }

    /**
     * The path set for the object, else its address.
     */
    public final String getPath()
    {
        // A set path overrides the address for getPath only; getAddress, getDescription and getOid
        // still use the address.
        if(path != null)
            return path;
        return getAddress();
    }

    /**
     * The tag name of the object, when the tag-name source knows one, else its address.
     */
    public final String getDescription()
    {
        TagNameSource tagnamesource = tagNameSource;
        String address = getAddress();
        String s = null;
        if(tagnamesource != null && address != null)
            s = tagnamesource.getTagName2(address);
        if(s == null)
            return address;
        return s;
    }

    public final String getOid()
    {
        TagNameSource tagnamesource = tagNameSource;
        String address = getAddress();
        // Without a tag-name source or an address there is no OID, and null is returned.
        if(tagnamesource == null || address == null)
            return null;
        return tagnamesource.getTagOid(address);
    }

    public static void setGlobalLevel(int i)
    {
        globalLevel = i;
    }

    public static void setTagNameSource(TagNameSource tagnamesource)
    {
        tagNameSource = tagnamesource;
    }

    public static boolean isEnabled()
    {
        // Tag names and OIDs are looked up only while a source is set.
        return tagNameSource != null;
    }

    public int eventLevel;
    public String path;
    private String name;
    private ObjectSignature parent;
    private boolean physical;
    /**
     * Read by every new signature and by SysEvent for events that have no object.
     */
    static volatile int globalLevel = 5;
    private static volatile TagNameSource tagNameSource;
}
