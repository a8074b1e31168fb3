package com.brinono.cgate.cbus.app.ereport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Error reporting SAL: one error report, already encoded as hex by the application (its first byte is the SAL code).
 */
public final class CBusErrorReportingSendCommand extends ByteStringUtil {

    public CBusErrorReportingSendCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * command is appended unchanged, so it must already be hex with its SAL code byte first.
     */
    public final void setData(int application, String command) {
        this.packet = "\\05" + toHexByte(application) + "00" + command;
    }

    /**
     * Neither match check succeeds, so no confirm or reply is tied to this command.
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
