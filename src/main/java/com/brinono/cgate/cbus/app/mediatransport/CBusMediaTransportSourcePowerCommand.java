/*
 * Builds the source-power packet text from the application, group and operation; it matches no
 * confirmation or reply.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: source power (62 group operation).
 */
public final class CBusMediaTransportSourcePowerCommand extends ByteStringUtil {

    public CBusMediaTransportSourcePowerCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The 62 code is followed by the group byte and then the operation byte.
     */
    public final void setParameters(int application, int group, int operation) {
        this.packet = "\\05" + toHexByte(application) + "00" + "62" + toHexByte(group) + toHexByte(operation);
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
