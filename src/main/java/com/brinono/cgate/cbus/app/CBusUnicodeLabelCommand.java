package com.brinono.cgate.cbus.app;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * A unicode label: the long-form code after the label's (0xC0 for 0xA0) with the data length in
 * its low five bits, then the sequence key, the group, the flags and the UTF-8 text as hex.
 */
public class CBusUnicodeLabelCommand extends ByteStringUtil {

    public CBusUnicodeLabelCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The low five bits of opcode must be clear, or they mix with the length. For example, key 1,
     * group 2, flags 0 and text "41" make 8 characters, which is 4 bytes, so 0xA0 becomes 0xC4.
     */
    public final void setParameters(int opcode, int key, int net, int app, int group, int flags, String text) {
        String data = toHexByte(key & 0xFF) + toHexByte(group & 0xFF) + toHexByte(flags & 0xFF) + text;
        this.packet = "\\05" + toHexByte(app) + "00" + toHexByte((opcode + 0x20) | ((data.length() / 2) & 0x1F)) + data;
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
