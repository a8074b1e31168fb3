package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A5 (emulate keypad) with the key as a hex byte and its parameters.
 */
public final class CBusSecurityEmulateKeypadCommand extends ByteStringUtil {

    public CBusSecurityEmulateKeypadCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * key is appended unchanged, so it must already be one hex byte; no confirm or reply ever
     * matches.
     */
    public final void setParameters(int application, String key) {
        this.packet = "\\05" + toHexByte(application) + "00" + "0AA5" + key;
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
