/*
 * Mutable holder that maps a tag to network, application, group, subgroup and node strings and a
 * list of level entries. Only network and application have getters here; every field stays null
 * until its setter is called.
 */
package com.brinono.cgate.nac.dto;

import java.util.List;

public class CBusTagMapDto
{
    private String network;
    private String application;
    private String group;
    private String subgroup;
    private String node;
    /**
     * setLevels stores the caller's list reference as it is, not a copy.
     */
    private List<LevelDto> levels;

    public String getNetwork()
    {
        return network;
    }

    public void setNetwork(String network)
    {
        this.network = network;
    }

    public String getApplication()
    {
        return application;
    }

    public void setApplication(String application)
    {
        this.application = application;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setsubgroup(String subgroup)
    {
        this.subgroup = subgroup;
    }

    public void setNode(String node)
    {
        this.node = node;
    }

    public void setLevels(List<LevelDto> levels)
    {
        this.levels = levels;
    }
}
