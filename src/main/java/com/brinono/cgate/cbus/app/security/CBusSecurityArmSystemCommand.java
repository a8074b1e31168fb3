package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A2 (arm) with the arm mode and its parameters.
 */
public final class CBusSecurityArmSystemCommand extends ByteStringUtil {

    public CBusSecurityArmSystemCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The 0A code and A2 are fixed; only application and the one-byte armMode vary. No confirm or
     * reply ever matches.
     */
    public final void setParameters(int application, int armMode) {
        this.packet = "\\05" + toHexByte(application) + "00" + "0AA2" + toHexByte(armMode);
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
