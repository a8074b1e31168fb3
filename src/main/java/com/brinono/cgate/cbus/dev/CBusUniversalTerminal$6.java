/*
 * Attribute text for the terminal's 0x40 status bit, taken from checkFlag with 0x40 as both
 * arguments.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$6
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$6(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    return terminal.checkFlag(0x40, 0x40);
  }
}
