package com.brinono.cgate.cbus.app.telephony;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Telephony SAL: a length byte (short form for up to seven data bytes, long form above), then the type 83 (divert) with the number in ASCII and its parameters.
 */
public final class CBusTelephonyDivertCommand extends ByteStringUtil {

    public CBusTelephonyDivertCommand(CommandResult commandResult) {
        super(commandResult);
    }

    public final void setParameters(int application, String number) {
        // The header byte is 0xA0 with 1 + the number's length in its low five bits: "123" gives
        // A4, then 83, then 31 32 33.
        this.packet = "\\05" + toHexByte(application) + "00" + toHexByte(0xA0 | ((1 + number.length()) & 0x1F)) + "83" + hexOf(number);
    }

    /**
     * Each character's code goes out as one hex byte; an empty number gives an empty string.
     */
    private static String hexOf(String number) {
        String s = "";
        for (int i = 0; i < number.length(); i++)
            s = s + toHexByte(number.charAt(i));
        return s;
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
