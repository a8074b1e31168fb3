/*
 * Builds the set-track packet text: the 25 code, the group byte, then the track in four bytes.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: set track (25 group track as four bytes, high first).
 */
public final class CBusMediaTransportSetTrackCommand extends ByteStringUtil {

    public CBusMediaTransportSetTrackCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * toHexUnsigned gets a width of 4 to match the four-byte track field, while the group still
     * goes through toHexByte.
     */
    public final void setParameters(int application, int group, int track) {
        this.packet = "\\05" + toHexByte(application) + "00" + "25" + toHexByte(group) + toHexUnsigned(track, 4);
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
