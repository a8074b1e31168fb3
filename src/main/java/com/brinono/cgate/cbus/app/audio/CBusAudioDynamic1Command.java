package com.brinono.cgate.cbus.app.audio;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Audio SAL sent to every unit of an application: dynamic 1. The opcode carries the data length in its low bits, and the data follows as hex.
 */
public final class CBusAudioDynamic1Command extends ByteStringUtil {

    public CBusAudioDynamic1Command(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * opcode is sent unchanged, so the caller folds in the data length. data must already be hex
     * text, two characters per byte.
     */
    public final void setCommand(int application, int opcode, String data) {
        this.packet = "\\05" + toHexByte(application) + "00" + toHexByte(opcode) + data;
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
