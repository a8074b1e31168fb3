package unnamed;

/**
 * Asks every unit at an address for one parameter (CAL recall 1A, one value) and keeps each
 * answer, so that it tells how many units answer there and the first one's value (the unlock
 * code a readdress needs).
 */
public class UnitQueryCommand extends UnitReplyCommand {

    private String paramHex = "";

    public UnitQueryCommand() {
        super(null);
    }

    public final void setQuery(int unit, int param) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.paramHex = toHexByte(param);
        // Header, unit byte, "00", recall "1A", the parameter, then "01" for one value.
        this.packet = "\\46" + this.unitHex + "001A" + this.paramHex + "01";
        this.responseExpected = true;
        // Allows as many reply lines as the command can hold, so that every unit at the address is
        // counted.
        setMode(this.maxLines);
        deferTimeout(true);
    }

    /** The number of units that answered with the value. */
    public final int getUnitCount() {
        int n = 0;
        for (int i = 0; i < this.lineCount; i++) {
            // Refusals and short lines give -1, so they are not counted.
            if (getValue(i) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** The value the first unit answered, or -1 when none did. */
    public final int getUnlockCode() {
        for (int i = 0; i < this.lineCount; i++) {
            if (getValue(i) >= 0) {
                return getValue(i);
            }
        }
        return -1;
    }

    private int getValue(int i) {
        // A long-form line loses its 8-character header. For example, the body "82" + param + "05"
        // gives the value 5, taken from characters 4 to 6.
        String body = isResponseHeader(this.lines[i]) ? this.lines[i].substring(8) : this.lines[i];
        return body.startsWith("82" + this.paramHex) && body.length() >= 6 ? firstByte(body.substring(4, 6)) : -1;
    }

    @Override
    protected boolean parseResponse(String s) {
        // A refusal ("3B1A" and the parameter) is accepted as a reply but gives no value.
        return s.startsWith("82" + this.paramHex) || s.startsWith("3B1A" + this.paramHex);
    }
}
