/*
 * Top of the model: a version string, a creator string and a list of networks; only that list can
 * be changed through this class.
 */
package com.brinono.cgate.cgl.model;

import java.util.ArrayList;
import java.util.List;

public class Root
{
    private String cglVersion;
    private String createdBy;
    private List<Network> networks = new ArrayList<Network>();

    public String getCglVersion()
    {
        return cglVersion;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public List<Network> getNetworks()
    {
        return networks;
    }
}
