package unnamed;

/**
 * Reads a run of parameter registers from one unit: CAL recall (1A) with the first register and
 * the count. The unit answers 0x80+count+1, the first register and the values; "3B 1A" is a
 * refusal.
 */
public class CBusCommandRequest extends UnitCalCommand {

    int start;
    private int count;
    private String startHex = "";

    public void setRange(int unit, int start, int count) {
        this.start = start;
        this.count = count;
        this.startHex = toHexByte(start);
        setCal(unit, "1A" + this.startHex, toHexByte(count));
    }

    /**
     * The values of registers from..from+n-1 out of the reply, or null when they were not read.
     */
    public final int[] getRegisters(int from, int n) {
        // Null unless the reply is complete, was not refused, and from..from+n-1 lies inside the
        // range read. For example, with start 16 and count 3, only registers 16 to 18 can be
        // returned.
        if (!this.complete || this.negAck || from < this.start || from + n > this.start + this.count) {
            return null;
        }
        String s = this.lines[0];
        // When a response header is present, its first 8 characters are dropped before the values
        // are read.
        String body = isResponseHeader(s) ? s.substring(8) : s;
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            // The values start after two 2-character fields, the header byte and the first
            // register. Register start+k sits at 4+2k, so the third register is at 8.
            int at = 4 + 2 * (from - this.start + i);
            values[i] = firstByte(body.substring(at, at + 2));
        }
        return values;
    }

    @Override
    protected boolean parseResponse(String s) {
        // 6 characters is the header, the first register and one value.
        if (s.length() < 6) {
            return false;
        }
        if (refused(s)) {
            // A refusal counts as a handled response.
            return true;
        }
        int header;
        try {
            header = firstByte(s.substring(0, 2));
        } catch (NumberFormatException e) {
            return false;
        }
        // The top three bits must be 100 and the header minus 0x81 must equal count, so 3
        // registers give 0x84. Because of the mask, the header can be at most 0x9F, so a count
        // above 30 never matches.
        return (header & 0xE0) == 0x80 && header - 0x81 == this.count && s.substring(2, 4).equals(this.startHex) && s.length() >= 4 + 2 * this.count;
    }
}
