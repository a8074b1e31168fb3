package com.brinono.cgate.cbus.app.clock;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Clock SAL sent to every unit of an application: a request that the master clock sends the time and date (11 03).
 */
public final class CBusClockRequestRefreshCommand extends ByteStringUtil {

    public CBusClockRequestRefreshCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setCode(int application) {
        // Only the application varies; the code bytes are fixed and no data follows them.
        this.packet = "\\05" + toHexByte(application) + "00" + "1103";
    }

    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
