/*
 * Builds the packet text for one measurement-data message; it matches no incoming confirmation or
 * reply.
 */
package com.brinono.cgate.cbus.app.measurement;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Measurement SAL: measurement data (0E device channel units multiplier value, the value in two bytes).
 */
public final class CBusMeasurementDataCommand extends ByteStringUtil {

    public CBusMeasurementDataCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * After the fixed 0E code, device, channel and units each take one byte through toHexByte,
     * then the multiplier takes one byte and the value two through toHexUnsigned.
     */
    public final void setData(int application, int device, int channel, int units, int multiplier, int value) {
        this.packet = "\\05" + toHexByte(application) + "00" + "0E" + toHexByte(device) + toHexByte(channel) + toHexByte(units) + toHexUnsigned(multiplier, 1) + toHexUnsigned(value, 2);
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
