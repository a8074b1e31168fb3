package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A3 (tamper), sent with code 79 to raise and 01 to drop it and its parameters.
 */
public final class CBusSecurityTamperCommand extends ByteStringUtil {

    public CBusSecurityTamperCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * raise true sends 79 and false sends 01 before the fixed A3; no confirm or reply ever
     * matches.
     */
    public final void setParameters(int application, boolean raise) {
        this.packet = "\\05" + toHexByte(application) + "00" + (raise ? "79" : "01") + "A3";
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
