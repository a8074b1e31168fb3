package com.brinono.cgate.cbus.app.telephony;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Telephony SAL: a length byte (short form for up to seven data bytes, long form above), then the type 80 (isolate secondary outlet) and its parameters.
 */
public final class CBusTelephonyIsolateCommand extends ByteStringUtil {

    public CBusTelephonyIsolateCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setParameters(int application, int disposition) {
        // The disposition is the one parameter byte, after the fixed header and type 80.
        this.packet = "\\05" + toHexByte(application) + "00" + "0A80" + toHexByte(disposition);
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
