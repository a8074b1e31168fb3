package com.brinono.cgate.cbus.app;

import unnamed.CommandResult;

/**
 * An application that takes part in a network learn: it handles the learn commands that the
 * network management application passes on to it.
 */
public interface LearnMode {

    /**
     * Implementations get the learn command's group, type and target address and report through
     * result.
     */
    boolean handleLearnCommand(int group, int type, int targetAddress, CommandResult result);
}
