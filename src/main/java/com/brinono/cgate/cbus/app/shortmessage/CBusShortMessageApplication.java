package com.brinono.cgate.cbus.app.shortmessage;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;

/**
 * Handles the short information message application; its messages are not decoded.
 */
public class CBusShortMessageApplication extends CBusBaseApplication {

  /**
   * Adds no behaviour of its own: lines for this application reach only the base class.
   */
  public CBusShortMessageApplication(CBusBaseNetwork network, int address, String name, String description) {
    super(network, address, name, description);
  }
}
