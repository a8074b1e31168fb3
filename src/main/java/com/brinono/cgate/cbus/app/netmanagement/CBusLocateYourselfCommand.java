/*
 * Builds the locate packet text for a unit, chosen by its unit address with the 13 code or by its
 * serial number with the 16 code; both forms end with the state byte.
 */
package com.brinono.cgate.cbus.app.netmanagement;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;
import unnamed.DeviceSerial;

/**
 * Network management SAL: locate a unit by its address (13 destination unit state) or by its serial number (16 destination serial state).
 */
public final class CBusLocateYourselfCommand extends ByteStringUtil {

    public CBusLocateYourselfCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Every field after the 13 code is one hex byte: destination, unit, then state.
     */
    public final void setParameters(int application, int destination, int unit, int state) {
        this.packet = "\\05" + toHexByte(application) + "00" + "13" + toHexByte(destination) + toHexByte(unit) + toHexByte(state);
    }

    /**
     * The serial's toString text goes into the packet as is, between the destination byte and the
     * state byte, in place of the unit byte.
     */
    public final void setParameters(int application, int destination, DeviceSerial serial, int state) {
        this.packet = "\\05" + toHexByte(application) + "00" + "16" + toHexByte(destination) + serial.toString() + toHexByte(state);
    }

    /**
     * Returns false for every string, whichever overload built the packet.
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
