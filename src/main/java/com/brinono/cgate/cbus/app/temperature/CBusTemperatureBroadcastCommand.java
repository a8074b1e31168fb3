/*
 * Holds one temperature broadcast as packet text written by init; neither match method recognises
 * any incoming line as its confirm or reply.
 */
package com.brinono.cgate.cbus.app.temperature;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Temperature broadcast SAL: a group's temperature in quarter degrees (02 group temperature).
 */
public final class CBusTemperatureBroadcastCommand extends ByteStringUtil {

    public CBusTemperatureBroadcastCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void init(int application, int group, int temperature) {
        // The order is fixed: "\05", the application, "00", then command byte 02 followed by the
        // group and the temperature, each as one hex byte.
        this.packet = "\\05" + toHexByte(application) + "00" + "02" + toHexByte(group) + toHexByte(temperature);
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
