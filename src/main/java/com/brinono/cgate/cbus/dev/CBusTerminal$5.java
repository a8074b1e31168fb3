/*
 * Mirrors logText through the logic property: refresh shows a null logText as an empty string, and
 * apply stores the property's value back, so a null logText can become empty.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$5
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$5(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final void refresh()
  {
    terminal.logicProperty.value = terminal.logText == null ? "" : terminal.logText;
  }
  
  @Override
  public final void apply()
  {
    terminal.logText = terminal.logicProperty.value;
  }
}
