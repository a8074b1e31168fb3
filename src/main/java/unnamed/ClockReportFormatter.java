package unnamed;

/**
 * One report line of a unit's clock status.
 */
public final class ClockReportFormatter {

    /**
     * status must not be null. Example output: "Unit at address 5: clocks=2 master=1 enabled=2
     * synced=1".
     */
    public static String format(ClockStatus status) {
        return "Unit at address " + status.address + ": clocks=" + status.clockCount
            + " master=" + status.masterCount + " enabled=" + status.enabledCount
            + " synced=" + status.syncedCount;
    }
}
