package com.brinono.cgate.tag;

import java.util.HashMap;

import unnamed.IndexEntry;

/**
 * Index from a key (address or OID) to its entry.
 */
public class ParentChildHash extends HashMap<String, Object>
{
    /**
     * Returns null both for a missing key and for a value that is not an IndexEntry.
     */
    public IndexEntry getEntry(String key)
    {
        Object o = get(key);
        if (o instanceof IndexEntry)
        {
            return (IndexEntry)o;
        }
        return null;
    }
}
