package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A6 (display message), long form, with the message bytes as hex and its parameters.
 */
public final class CBusSecurityDisplayMessageCommand extends ByteStringUtil {

    public CBusSecurityDisplayMessageCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * message must be hex. For example, 10 hex chars are 5 bytes, so the length is 1+5=6 and the
     * code byte is E6. Over 30 message bytes wrap the five-bit length.
     */
    public final void setParameters(int application, String message) {
        this.packet = "\\05" + toHexByte(application) + "00" + toHexByte(0xE0 | ((1 + message.length() / 2) & 0x1F)) + "A6" + message;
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
