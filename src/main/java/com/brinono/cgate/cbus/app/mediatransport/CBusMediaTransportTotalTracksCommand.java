/*
 * Builds the total-tracks packet text: the 6D code, the group byte, then the track count in four
 * bytes.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: total tracks (6D group tracks as four bytes, high first).
 */
public final class CBusMediaTransportTotalTracksCommand extends ByteStringUtil {

    public CBusMediaTransportTotalTracksCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The count goes through toHexUnsigned with a width of 4, the same as the set-track command.
     */
    public final void setParameters(int application, int group, int tracks) {
        this.packet = "\\05" + toHexByte(application) + "00" + "6D" + toHexByte(group) + toHexUnsigned(tracks, 4);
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
