/*
 * Attribute text for the terminal's 0x04 status bit, taken from checkFlag with 0x04 as both
 * arguments.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$2
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$2(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    return terminal.checkFlag(0x04, 0x04);
  }
}
