/*
 * Builds the access control SAL packet that locks an access point, addressed to every unit of the
 * application; setTarget fills the packet field.
 */
package com.brinono.cgate.cbus.app.accesscontrol;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Access control SAL: lock access point (0A zone point).
 */
public final class CBusAccessControlLockAccessPointCommand extends ByteStringUtil {

    public CBusAccessControlLockAccessPointCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Each call replaces the whole packet; zone then point follow the fixed opcode 0A.
     */
    public final void setTarget(int application, int zone, int point) {
        this.packet = "\\05" + toHexByte(application) + "00" + "0A" + toHexByte(zone) + toHexByte(point);
    }

    /**
     * Both matchers return false, so no incoming packet counts as this command's confirm or reply.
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
