/*
 * Ordered, Vector-backed list of sub-channels, with add, lookup by index, removal by equality and
 * two read views: a live Enumeration and a fresh array.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Channel extends TaggedCBusEntityType
{
    private Vector<SubChannel> _subChannelList = new Vector<SubChannel>();

    public void addSubChannel(SubChannel vSubChannel)
    {
        _subChannelList.addElement(vSubChannel);
    }

    /**
     * Vector enumerations are not fail-fast, so adding or removing while enumerating throws no
     * exception.
     */
    public Enumeration<SubChannel> enumerateSubChannel()
    {
        return _subChannelList.elements();
    }

    public SubChannel[] getSubChannel()
    {
        return _subChannelList.toArray(new SubChannel[0]);
    }

    public boolean removeSubChannel(SubChannel vSubChannel)
    {
        return _subChannelList.remove(vSubChannel);
    }

    public SubChannel getSubChannel(int index)
    {
        return _subChannelList.get(index);
    }
}
