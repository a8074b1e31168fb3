package unnamed;

import com.brinono.cgate.cbus.core.CBusNetworkException;

/**
 * A unit that is the network's local interface and is configured by the network: its interface
 * options, and whether SAL it sends is also passed to the program (local SAL).
 */
public interface Configurable {

    /**
     * Errors from the network reach the caller as CBusNetworkException.
     */
    void configureLocal(AccessSession session) throws CBusNetworkException;

    /**
     * Switches local SAL on or off through the given session.
     */
    void setLocalSal(AccessSession session, boolean enabled) throws CBusNetworkException;

    boolean isLocalSal();

    void resetState(AccessSession session);

    void initialize(AccessSession session);

    void onParameterChange(AccessSession session);
}
