/*
 * Builds the set-selection packet text: the 1B code, the group byte, then the selection in two
 * bytes.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: set selection (1B group selection as two bytes, high first).
 */
public final class CBusMediaTransportSetSelectionCommand extends ByteStringUtil {

    public CBusMediaTransportSetSelectionCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The mask keeps the low 16 bits before padding, e.g. 0x10203 becomes 0x0203 and -1 becomes
     * 0xFFFF.
     */
    public final void setParameters(int application, int group, int selection) {
        this.packet = "\\05" + toHexByte(application) + "00" + "1B" + toHexByte(group) + toHexPadded(selection & 0xFFFF, 2);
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
