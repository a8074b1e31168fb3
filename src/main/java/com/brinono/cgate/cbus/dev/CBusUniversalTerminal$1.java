package com.brinono.cgate.cbus.dev;

import unnamed.AttributeGetter;

class CBusUniversalTerminal$1
  implements AttributeGetter
{
  private CBusUniversalTerminal terminal;
  
  CBusUniversalTerminal$1(CBusUniversalTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final String get()
  {
    // Any of the error bits (0x04 to 0x80) set means an error exists.
    if (terminal.status == -1) return "unknown";
    // Mask 0xFC ignores bits 0 and 1, so a status of 0x03 reads "no".
    return (terminal.status & 0xFC) != 0 ? "yes" : "no";
  }
}
