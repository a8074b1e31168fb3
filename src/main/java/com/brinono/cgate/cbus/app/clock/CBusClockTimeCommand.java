package com.brinono.cgate.cbus.app.clock;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Clock SAL sent to every unit of an application: the time signal (0D 01 hours minutes seconds daylight-saving).
 */
public final class CBusClockTimeCommand extends ByteStringUtil {

    public CBusClockTimeCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setFields(int application, int hours, int minutes, int seconds, int daylightSaving) {
        // Each field fills one byte, in the order hours, minutes, seconds and daylight-saving,
        // after the fixed code.
        this.packet = "\\05" + toHexByte(application) + "00" + "0D01" + toHexByte(hours) + toHexByte(minutes) + toHexByte(seconds) + toHexByte(daylightSaving);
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
