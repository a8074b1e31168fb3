/*
 * An address, a name and a list of applications; with no setters, only the returned applications
 * list can be changed through this class.
 */
package com.brinono.cgate.cgl.model;

import java.util.ArrayList;
import java.util.List;

public class Network
{
    private int address;
    private String name;
    private List<Application> applications = new ArrayList<Application>();

    public int getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }

    public List<Application> getApplications()
    {
        return applications;
    }
}
