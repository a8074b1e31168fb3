package com.brinono.cgate.cbus.core;

import com.brinono.cgate.project.Project;

import unnamed.Network2;

/**
 * A network reached through a port of its own: the class every network type (socket, serial,
 * modem, etherlite, bridge) extends.
 */
public abstract class CBusNetwork extends Network2
{
    public CBusNetwork(Project project, String type, String address, String name, String primary)
    {
        super(project, type, address, name, primary);
    }
}
