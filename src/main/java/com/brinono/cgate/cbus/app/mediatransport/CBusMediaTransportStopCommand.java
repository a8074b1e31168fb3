/*
 * Builds the stop packet text: the 01 code and the group byte, with no operation argument.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: stop (01 group).
 */
public final class CBusMediaTransportStopCommand extends ByteStringUtil {

    public CBusMediaTransportStopCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The application byte comes first, then the 00, the 01 code and the group.
     */
    public final void setParameters(int application, int group) {
        this.packet = "\\05" + toHexByte(application) + "00" + "01" + toHexByte(group);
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
