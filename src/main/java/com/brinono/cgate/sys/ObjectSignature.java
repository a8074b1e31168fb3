package com.brinono.cgate.sys;

import unnamed.ObjectBase;
import unnamed.TagNameSource;

public final class ObjectSignature
{

    public ObjectSignature()
    {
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
        ObjectSignature objectsignature = objectbase == null ? null : objectbase.getSignature();
        if(objectsignature == null)
        {
            address = s;
        } else
        {
            address = (new StringBuilder(objectsignature.getAddress())).append(flag && !objectsignature.physical ? "/p/" : "/").append(s).toString();
        }
    }

    public final void setName(int i, ObjectBase objectbase, boolean flag)
    {
        setName(Integer.toString(i), objectbase, flag);
    }

    public final String getName()
    {
        return name;
    }

    public final String getAddress()
    {
        return address;
    }

    /**
     * The path set for the object, else its address.
     */
    public final String getPath()
    {
        if(path != null)
            return path;
        return address;
    }

    /**
     * The tag name of the object, when the tag-name source knows one, else its address.
     */
    public final String getDescription()
    {
        TagNameSource tagnamesource = tagNameSource;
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
        return tagNameSource != null;
    }

    public int eventLevel;
    public String path;
    private String name;
    private String address;
    private boolean physical;
    static volatile int globalLevel = 5;
    private static volatile TagNameSource tagNameSource;
}
