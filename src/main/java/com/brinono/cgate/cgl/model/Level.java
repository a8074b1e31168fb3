/*
 * An address and a name, read through getters; the class has no setters.
 */
package com.brinono.cgate.cgl.model;

public class Level
{
    private int address;
    private String name;

    public int getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }
}
