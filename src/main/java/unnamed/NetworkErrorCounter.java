package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.SysEvent;

/**
 * A counter for errors from a network.
 */
public final class NetworkErrorCounter implements Debuggable {
  /** The network whose errors are counted */
  private CBusBaseNetwork network;

  /** number of errors since last reset */
  private int errorCount = 0;

  /**
   * @param network The network whose errors are to be counted.
   */
  public NetworkErrorCounter(CBusBaseNetwork network) {
    // The network must be non-null before isUnderErrorLimit is called.
    this.network = network;
  }

  /**
   * Resets the error count.
   */
  private void resetErrors() {
    errorCount = 0;
  }

  private static void doNothing() {
  }

  /**
   * Increments the error count
   */
  private void incrementErrors() {
    errorCount++;
  }

  /**
   * @return true while the error count is below the configured limit, false once it has reached it.
   */
  private boolean isUnderErrorLimit() {
    int netErrorLimit = 0;
    try {
      // The limit is re-read on every check, so configuration changes apply at once. With the
      // default of 3, counts 0 to 2 pass and 3 fails. An unparsable value is logged and leaves the
      // limit at 0, so every count fails.
      netErrorLimit = Integer.parseInt(network.getSetting("network.error.units-failed", "3"));
    } catch (NumberFormatException nfe) {
      SysEvent.log(3, 935, network.signature, "Syntax error: bad network.error.units-failed value in C-Gate config");
    }
    return errorCount < netErrorLimit;
  }

  /**
   * @return null as there is nothing to report
   */
  @Override
  public final DebugStrings getDebugStrings() {
    // Callers must handle a null result rather than an empty list.
    return null;
  }

}
