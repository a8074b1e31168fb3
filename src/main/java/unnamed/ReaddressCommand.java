package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Moves a unit to another address: the new address is written into the unit's address parameter
 * (CAL 1D with that parameter, the unit's unlock code as key and one value). Every unit at the
 * address answers, "32 1D" and the parameter when it took the new address, "3B 1D" and the
 * parameter when the unlock code is not its own; the answers of the whole response time are
 * counted.
 */
public class ReaddressCommand extends UnitReplyCommand {

    public int ackCount;
    public int nakCount;
    private String paramHex = "";

    public ReaddressCommand() {
        super(null);
    }

    public final void setReaddress(int unit, int param, int newAddress, int unlockCode) {
        reset();
        this.groupId = unit;
        this.unitHex = toHexByte(unit);
        this.paramHex = toHexByte(param);
        // The unlock code is the key and "01" the count of values, so exactly one byte, the new
        // address, is written.
        this.packet = "\\46" + this.unitHex + "001D" + this.paramHex + toHexByte(unlockCode) + "01" + toHexByte(newAddress);
        this.responseExpected = true;
        setMode(this.maxLines);
        deferTimeout(true);
    }

    @Override
    public void send() throws CBusCommandException {
        super.send();
        this.ackCount = 0;
        this.nakCount = 0;
        for (int i = 0; i < this.lineCount; i++) {
            // A headered answer loses its first eight characters so the reply code sits at the
            // start. An answer starting "3B" is a refusal; any other answer counts as taken.
            String body = isResponseHeader(this.lines[i]) ? this.lines[i].substring(8) : this.lines[i];
            if (body.startsWith("3B")) {
                this.nakCount++;
            } else {
                this.ackCount++;
            }
        }
        // One refusal marks the whole command refused, even when other units took the new address.
        this.negAck = this.nakCount > 0;
    }

    @Override
    protected boolean parseResponse(String s) {
        // Answers about another parameter are not replies to this store and stay unmatched.
        return s.startsWith("321D" + this.paramHex) || s.startsWith("3B1D" + this.paramHex);
    }
}
