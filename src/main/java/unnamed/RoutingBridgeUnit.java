package unnamed;

/**
 * A bridge unit that routes for a wireless interface.
 */
public interface RoutingBridgeUnit extends BridgeUnit {
}
