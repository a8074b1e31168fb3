package com.brinono.cgate.cbus.app.telephony;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Telephony SAL: a length byte (short form for up to seven data bytes, long form above), then the type 82 (reject incoming call) and its parameters.
 */
public final class CBusTelephonyRejectIncomingCallCommand extends ByteStringUtil {

    public CBusTelephonyRejectIncomingCallCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setParameters(int application) {
        // A fixed header and type 82 follow the application and a zero byte; this command has no
        // parameters.
        this.packet = "\\05" + toHexByte(application) + "00" + "0982";
    }

    /**
     * No incoming line is ever taken as this command's confirm or reply.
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
