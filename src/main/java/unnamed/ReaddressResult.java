package unnamed;

/**
 * The outcome of moving a unit: status 0 moved (to toAddress), 1 no unit at the address, 2 the
 * only unit there left in place, 3 failed; -1 until one of these is known.
 */
public class ReaddressResult {
    public final int fromAddress;
    public int toAddress = -1;
    public int status = -1;
    public boolean pending = true;
    public boolean hasSerial;
    public SerialNumber serial;

    public ReaddressResult(int fromAddress) {
        this.fromAddress = fromAddress;
    }

    public final boolean isSuccessful() {
        // Status 0 alone is not success; the new address must also be known.
        return status == 0 && toAddress >= 0;
    }

    /** The unit with the serial number is now at the address. */
    public final void setMoved(int address, SerialNumber serialNumber) {
        status = 0;
        toAddress = address;
        pending = false;
        serial = serialNumber;
        // A null serial number is stored as given, with hasSerial false.
        hasSerial = serialNumber != null;
    }
}
