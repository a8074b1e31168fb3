/*
 * Same layout as the max command, with command byte 01 instead of 79: setTarget fills the packet
 * from application and group, and neither match method accepts any line.
 */
package com.brinono.cgate.cbus.app.triggercontrol;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Trigger control SAL: trigger min (01 group).
 */
public final class CBusTriggerMinCommand extends ByteStringUtil {

    public CBusTriggerMinCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setTarget(int application, int group) {
        this.packet = "\\05" + toHexByte(application) + "00" + "01" + toHexByte(group);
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
