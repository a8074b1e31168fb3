/*
 * Attribute text for the terminal's 0x10 status bit, taken from checkFlag with 0x10 as both
 * arguments.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$4
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$4(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    return terminal.checkFlag(0x10, 0x10);
  }
}
