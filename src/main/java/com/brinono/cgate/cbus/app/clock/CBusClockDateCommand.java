package com.brinono.cgate.cbus.app.clock;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Clock SAL sent to every unit of an application: the date signal (0E 02 year in two bytes, month, date, day of week with 0 for Monday).
 */
public final class CBusClockDateCommand extends ByteStringUtil {

    public CBusClockDateCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setFields(int application, int year, int month, int date, int dayOfWeek) {
        // The year fills two bytes, and month, date and day of week fill one byte each, in that
        // order after the fixed code.
        this.packet = "\\05" + toHexByte(application) + "00" + "0E02" + toHexPadded(year, 2) + toHexByte(month) + toHexByte(date) + toHexByte(dayOfWeek);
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
