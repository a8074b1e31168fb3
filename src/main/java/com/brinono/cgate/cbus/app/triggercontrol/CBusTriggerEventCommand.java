/*
 * Holds a trigger event as packet text built by setTarget from the application, group and action;
 * both match methods return false, so no incoming line is taken as its confirm or reply.
 */
package com.brinono.cgate.cbus.app.triggercontrol;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Trigger control SAL: trigger event with its action selector (02 group action).
 */
public final class CBusTriggerEventCommand extends ByteStringUtil {

    public CBusTriggerEventCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setTarget(int application, int group, int action) {
        this.packet = "\\05" + toHexByte(application) + "00" + "02" + toHexByte(group) + toHexByte(action);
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
