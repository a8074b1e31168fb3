package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A0 (status report 1) or A1 (status report 2) and its parameters.
 */
public final class CBusSecurityStatusRequestCommand extends ByteStringUtil {

    public CBusSecurityStatusRequestCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * report 1 gives A0 and 2 gives A1; other values are not checked, so 0 gives 9F.
     */
    public final void setParameters(int application, int report) {
        this.packet = "\\05" + toHexByte(application) + "00" + "09" + toHexByte(0xA0 + report - 1);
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
