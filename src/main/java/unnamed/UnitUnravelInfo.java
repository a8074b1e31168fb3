package unnamed;

import java.util.ArrayList;

/**
 * What the unraveller knows of one unit address: its MMI state, the serial numbers found there,
 * the unit the database puts there, and how far the address has been dealt with.
 */
public class UnitUnravelInfo {
    public final int address;
    /**
     * MMI data of 0 is part of what UnitUnravelTable counts as a free address.
     */
    public final MmiEntry mmiStatus = new MmiEntry();
    public final ArrayList<SerialNumber> serials = new ArrayList<SerialNumber>();
    /**
     * Kept apart from serials. serialsToString lists only serials.
     */
    public final ArrayList<SerialNumber> failedSerials = new ArrayList<SerialNumber>();
    /** The serial number the database keeps at this address, or null. */
    public SerialNumber databaseSerial;
    public boolean systemUnit;
    public boolean keepClear;
    public boolean checkSoftwareBurden;
    public boolean scanPending;
    public boolean settled;
    public boolean gatewayUnit;
    public boolean modelChanged;
    public boolean unravelFailed;

    public UnitUnravelInfo(int address) {
        this.address = address;
    }

    public final String serialsToString() {
        StringBuilder sb = new StringBuilder();
        for (SerialNumber s : serials) {
            // Comma-separated, e.g. "a, b". An empty string means no serials.
            sb.append(sb.length() == 0 ? "" : ", ").append(s.getText());
        }
        return sb.toString();
    }
}
