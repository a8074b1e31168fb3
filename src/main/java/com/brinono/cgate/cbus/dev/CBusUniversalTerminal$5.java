/*
 * Attribute text for the terminal's 0x20 status bit, taken from checkFlag with 0x20 as both
 * arguments.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$5
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$5(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    return terminal.checkFlag(0x20, 0x20);
  }
}
