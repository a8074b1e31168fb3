/*
 * Builds the status-request packet text for one group: the 71 code then the group byte.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: status request (71 group).
 */
public final class CBusMediaTransportStatusRequestCommand extends ByteStringUtil {

    public CBusMediaTransportStatusRequestCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Like stop and play, the message ends at the group byte.
     */
    public final void setParameters(int application, int group) {
        this.packet = "\\05" + toHexByte(application) + "00" + "71" + toHexByte(group);
    }

    /**
     * Returns false whatever the string.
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
