/*
 * Attribute text for the terminal's 0x08 status bit, taken from checkFlag with 0x08 as both
 * arguments.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$3
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$3(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    return terminal.checkFlag(0x08, 0x08);
  }
}
