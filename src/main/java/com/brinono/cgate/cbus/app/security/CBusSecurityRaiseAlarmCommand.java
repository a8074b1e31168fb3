package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A4 (raise alarm), sent with code 79 and its parameters.
 */
public final class CBusSecurityRaiseAlarmCommand extends ByteStringUtil {

    public CBusSecurityRaiseAlarmCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The packet is fixed apart from application; no confirm or reply ever matches this command.
     */
    public final void setParameters(int application) {
        this.packet = "\\05" + toHexByte(application) + "00" + "79A4";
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
