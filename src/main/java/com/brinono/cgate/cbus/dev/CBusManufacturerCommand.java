package com.brinono.cgate.cbus.dev;

import unnamed.UnitReplyCommand;

/**
 * A manufacturer command to one unit: CAL 24 reads the manufacturer data of a code and selector
 * (reply 0x83+count, 24, code, selector, the bytes), CAL 25 sets it (reply "32 25" code selector).
 * "3B" with the CAL byte and the code is a refusal.
 */
public class CBusManufacturerCommand extends UnitReplyCommand
{
    /**
     * Code of the wireless synchronisation data (MAI), selector 'A'..'G'.
     */
    public static final int CPMM_WIRELESS_SYNC = 0x01;

    /**
     * Code of the gateway operation statistics (a set with no data clears them).
     */
    public static final int CPMM_OP_STATS = 0x02;

    /**
     * The CAL byte, code and selector as hex, which replies are matched against. Empty until a
     * query or set is made.
     */
    private String echoHex = "";
    private int[] data;

    public CBusManufacturerCommand()
    {
        super(null);
    }

    public final void setQuery(int unit, int code, int selector)
    {
        // Clears the state of any earlier use before the new command is built.
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        // Only the selector's low byte is sent, so 'A' goes out as 0x41.
        this.echoHex = "24" + toHexByte(code) + toHexByte(selector & 0xFF);
        // Drops any earlier answer so getData reflects only this command.
        this.data = null;
        this.packet = "\\46" + this.unitHex + "00" + this.echoHex;
        this.responseExpected = true;
        setMode(1);
    }

    public final void setData(int unit, int code, int selector, int[] values)
    {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.echoHex = "25" + toHexByte(code) + toHexByte(selector & 0xFF);
        // Cleared so getData never shows an answer from an earlier query.
        this.data = null;
        StringBuilder sb = new StringBuilder("\\46").append(this.unitHex).append("00").append(this.echoHex);
        // A count byte comes before the values. Null values send count 0 with no data, which for
        // CPMM_OP_STATS clears the statistics.
        sb.append(toHexByte(values == null ? 0 : values.length));
        for (int i = 0; values != null && i < values.length; i++)
            sb.append(toHexByte(values[i] & 0xFF));
        this.packet = sb.toString();
        this.responseExpected = true;
        setMode(1);
    }

    /**
     * The bytes a query gave; null before an answer or after a refusal.
     */
    public final int[] getData()
    {
        return this.data;
    }

    @Override
    protected boolean parseResponse(String s)
    {
        // Only the CAL byte and code are compared, not the selector. A refusal still ends the
        // command, and data stays null.
        if (s.startsWith("3B" + this.echoHex.substring(0, 4)))
        {
            this.negAck = true;
            return true;
        }
        // A set reply carries no data; it counts only when the whole echo matches.
        if (this.echoHex.startsWith("25"))
            return s.startsWith("32" + this.echoHex);
        int count;
        try
        {
            // A first byte of 0x85 gives two data bytes, and a first byte that cannot be read
            // fails the parse.
            count = firstByte(s.substring(0, 2)) - 0x83;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Data starts at character 8, after the 2-character header and the 6-character echo, so
        // two bytes need at least 12 characters. Extra characters are ignored.
        if (count < 0 || !s.startsWith(this.echoHex, 2) || s.length() < 8 + 2 * count)
            return false;
        this.data = new int[count];
        for (int i = 0; i < count; i++)
            this.data[i] = firstByte(s.substring(8 + 2 * i, 10 + 2 * i));
        return true;
    }
}
