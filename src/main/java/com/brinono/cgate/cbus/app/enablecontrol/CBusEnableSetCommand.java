/*
 * Builds the enable control SAL packet that sets a network variable to a value for every unit of
 * the application.
 */
package com.brinono.cgate.cbus.app.enablecontrol;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Enable control SAL: set a network variable (02 variable value).
 */
public final class CBusEnableSetCommand extends ByteStringUtil {

    public CBusEnableSetCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Each call overwrites the packet; variable comes before value after opcode 02.
     */
    public final void setGroupValue(int application, int variable, int value) {
        this.packet = "\\05" + toHexByte(application) + "00" + "02" + toHexByte(variable) + toHexByte(value);
    }

    /**
     * Both matchers return false, so no incoming packet is taken as a confirm or reply.
     */
    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
