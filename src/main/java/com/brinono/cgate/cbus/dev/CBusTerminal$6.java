/*
 * Handler that keeps a reference to the terminal but overrides nothing from ExposedCommandHandler.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$6
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$6(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
}
