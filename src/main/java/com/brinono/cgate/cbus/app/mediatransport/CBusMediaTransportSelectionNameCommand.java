package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport long-form SAL: the selection name (A0 + length, group, the wni/total/sequence byte, the UTF-8 text as hex).
 */
public final class CBusMediaTransportSelectionNameCommand extends ByteStringUtil {

    public CBusMediaTransportSelectionNameCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * text must be hex. For example, 6 hex chars give length 2+3=5 and byte A5, and wni 1, total
     * 2, sequence 1 give 19. Over 29 text bytes wrap the five-bit length.
     */
    public final void setParameters(int application, int group, int wni, int total, int sequence, String text) {
        this.packet = "\\05" + toHexByte(application) + "00" + toHexByte(0xA0 | ((2 + text.length() / 2) & 0x1F)) + toHexByte(group) + toHexByte(((wni & 0x07) << 4) | ((total & 0x03) << 2) | (sequence & 0x03)) + text;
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
