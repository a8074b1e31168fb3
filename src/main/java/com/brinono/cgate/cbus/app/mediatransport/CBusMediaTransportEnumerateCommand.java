/*
 * Builds the enumerate packet text: the 73 code, then group, type and start as one hex byte each.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: enumerate (73 group type start).
 */
public final class CBusMediaTransportEnumerateCommand extends ByteStringUtil {

    public CBusMediaTransportEnumerateCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The parameter order is the byte order in the packet, so swapped arguments go out swapped.
     */
    public final void setParameters(int application, int group, int type, int start) {
        this.packet = "\\05" + toHexByte(application) + "00" + "73" + toHexByte(group) + toHexByte(type) + toHexByte(start);
    }

    /**
     * Returns false for every string, so this command matches neither confirmations nor replies.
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
