package com.brinono.cgate.cbus.core;

import com.brinono.cgate.project.Project;

import unnamed.SyncingNetwork;

/**
 * A network reached through a port of its own: the class every network type (socket, serial,
 * modem, etherlite, bridge) extends.
 */
public abstract class CBusNetwork extends SyncingNetwork
{
    /**
     * All arguments go unchanged to SyncingNetwork; this class adds no state.
     */
    public CBusNetwork(Project project, String type, String address, String name, String primary)
    {
        super(project, type, address, name, primary);
    }
}
