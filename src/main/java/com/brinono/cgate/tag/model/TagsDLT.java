/*
 * Wraps an ordered list of TagDLT entries under its own inherited OID. Entries can be added,
 * enumerated, read as a snapshot array, removed by first equal match (which returns false if none
 * is found) or read by index, with out-of-range indexes throwing ArrayIndexOutOfBoundsException.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class TagsDLT extends OIDType
{
    private Vector<TagDLT> _tagDLTList = new Vector<TagDLT>();

    public void addTagDLT(TagDLT vTagDLT)
    {
        _tagDLTList.addElement(vTagDLT);
    }

    public Enumeration<TagDLT> enumerateTagDLT()
    {
        return _tagDLTList.elements();
    }

    public TagDLT[] getTagDLT()
    {
        return _tagDLTList.toArray(new TagDLT[0]);
    }

    public boolean removeTagDLT(TagDLT vTagDLT)
    {
        return _tagDLTList.remove(vTagDLT);
    }

    public TagDLT getTagDLT(int index)
    {
        return _tagDLTList.get(index);
    }
}
