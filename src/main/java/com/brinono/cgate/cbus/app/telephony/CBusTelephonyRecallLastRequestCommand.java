package com.brinono.cgate.cbus.app.telephony;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Telephony SAL: a length byte (short form for up to seven data bytes, long form above), then the type 81 (recall last number request) and its parameters.
 */
public final class CBusTelephonyRecallLastRequestCommand extends ByteStringUtil {

    public CBusTelephonyRecallLastRequestCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setParameters(int application, int request) {
        // The request is the one parameter byte, after the fixed header and type 81.
        this.packet = "\\05" + toHexByte(application) + "00" + "0A81" + toHexByte(request);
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
