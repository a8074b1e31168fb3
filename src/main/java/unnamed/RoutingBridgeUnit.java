package unnamed;

/**
 * A bridge unit that routes for a wireless interface.
 */
public interface RoutingBridgeUnit extends BridgeUnit {

    /** Bit 1 of the status flags the unit reports. */
    boolean isBit1Set();
}
