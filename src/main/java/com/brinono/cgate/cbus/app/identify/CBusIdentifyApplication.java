package com.brinono.cgate.cbus.app.identify;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;

/**
 * Handles the unit identification application; its messages are not decoded.
 */
public class CBusIdentifyApplication extends CBusBaseApplication {

  /**
   * Adds nothing to CBusBaseApplication; every behaviour comes from the base class.
   */
  public CBusIdentifyApplication(CBusBaseNetwork network, int address, String name, String description) {
    super(network, address, name, description);
  }
}
