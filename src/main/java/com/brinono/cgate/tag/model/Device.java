/*
 * Keeps a device's channels in insertion order in a Vector, letting callers add, read by index,
 * remove by value or by index, and copy out an array.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Device extends TaggedCBusEntityType
{
    private Vector<Channel> _channelList = new Vector<Channel>();

    public void addChannel(Channel vChannel)
    {
        _channelList.addElement(vChannel);
    }

    public Enumeration<Channel> enumerateChannel()
    {
        return _channelList.elements();
    }

    public Channel[] getChannel()
    {
        return _channelList.toArray(new Channel[0]);
    }

    public boolean removeChannel(Channel vChannel)
    {
        return _channelList.remove(vChannel);
    }

    public Channel getChannel(int index)
    {
        return _channelList.get(index);
    }

    /**
     * Returns the removed channel; every channel after it moves down one index.
     */
    public Channel removeChannelAt(int index)
    {
        return _channelList.remove(index);
    }
}
