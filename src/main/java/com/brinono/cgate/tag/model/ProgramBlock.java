/*
 * Holds a program block's type, start value and byte array, plus an inherited OID. The numbers
 * default to 0 and the array to null. setBytes keeps the caller's array and getBytes hands back
 * that same array, so a change made by one holder is seen by the other.
 */
package com.brinono.cgate.tag.model;

public class ProgramBlock extends OIDType
{
    private int _type;
    private int _start;
    private int[] _bytes;

    public int getType()
    {
        return _type;
    }

    public void setType(int type)
    {
        this._type = type;
    }

    public int getStart()
    {
        return _start;
    }

    public void setStart(int start)
    {
        this._start = start;
    }

    public int[] getBytes()
    {
        return _bytes;
    }

    public void setBytes(int[] bytes)
    {
        this._bytes = bytes;
    }
}
