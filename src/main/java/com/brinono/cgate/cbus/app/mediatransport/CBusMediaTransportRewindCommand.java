/*
 * Builds the rewind packet text: the 5A code, then group and operation as one hex byte each.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: rewind (5A group operation).
 */
public final class CBusMediaTransportRewindCommand extends ByteStringUtil {

    public CBusMediaTransportRewindCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Mirrors the fast-forward command, which uses 52 in place of 5A.
     */
    public final void setParameters(int application, int group, int operation) {
        this.packet = "\\05" + toHexByte(application) + "00" + "5A" + toHexByte(group) + toHexByte(operation);
    }

    /**
     * Always false.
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
