package unnamed;

/**
 * The clock summary of one unit: how many clocks it has, and how many of them are masters,
 * enabled and synchronised.
 */
public class ClockStatus {
    public int address;
    public int clockCount;
    public int masterCount;
    public int enabledCount;
    public int syncedCount;

    /**
     * A null address throws NullPointerException on unboxing. All counts start at 0.
     */
    public ClockStatus(Integer address) {
        this.address = address.intValue();
    }
}
