/*
 * Builds the access control SAL packet that closes an access point, addressed to every unit of the
 * application; setTarget fills the packet field.
 */
package com.brinono.cgate.cbus.app.accesscontrol;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Access control SAL: close access point (02 zone point).
 */
public final class CBusAccessControlCloseAccessPointCommand extends ByteStringUtil {

    public CBusAccessControlCloseAccessPointCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Each call replaces the whole packet; zone then point follow the fixed opcode 02.
     */
    public final void setTarget(int application, int zone, int point) {
        this.packet = "\\05" + toHexByte(application) + "00" + "02" + toHexByte(zone) + toHexByte(point);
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
