package com.brinono.cgate.cbus.app;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * A long-form label SAL sent to an application: the label code with the data length in its low
 * five bits, then the data bytes and the hex text, as the label parsers read them back.
 */
public class CBusLabelCommand extends ByteStringUtil {

    /**
     * The packet is built only by a setParameters call; until then the packet field is left unset
     * here.
     */
    public CBusLabelCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * Three data bytes and then the text; the net argument is not written into the packet.
     */
    public final void setParameters(int opcode, int net, int app, int b1, int b2, int b3, String text) {
        build(opcode, app, new int[] { b1, b2, b3 }, text);
    }

    /**
     * Same as the three-byte form with no text, so the length counts only the three bytes.
     */
    public final void setParameters(int opcode, int net, int app, int b1, int b2, int b3) {
        build(opcode, app, new int[] { b1, b2, b3 }, "");
    }

    public final void setParameters(int opcode, int app, int b1, int b2, int b3, String text) {
        build(opcode, app, new int[] { b1, b2, b3 }, text);
    }

    /**
     * Six data bytes and then the text.
     */
    public final void setParameters(int opcode, int net, int app, int b1, int b2, int b3, int b4, int b5, int b6, String text) {
        build(opcode, app, new int[] { b1, b2, b3, b4, b5, b6 }, text);
    }

    /**
     * The packet goes to every unit of the application on the local network.
     */
    private void build(int opcode, int app, int[] bytes, String text) {
        String data = "";
        // Masking keeps each value to two hex digits, so -1 is written as FF.
        for (int i = 0; i < bytes.length; i++)
            data = data + toHexByte(bytes[i] & 0xFF);
        // Text is appended as is, so it must be hex with an even length, or the byte count comes
        // out one short.
        data = data + text;
        // Length is counted in bytes of hex text and must stay at or below 31. For example, bytes
        // 1, 2, 3 and text "4142" give 10 characters, which is 5 bytes, so opcode 0xA0 goes out as
        // 0xA5.
        this.packet = "\\05" + toHexByte(app) + "00" + toHexByte(opcode | ((data.length() / 2) & 0x1F)) + data;
    }

    /**
     * Always false, so no incoming line is ever taken as this command's confirm or reply.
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
