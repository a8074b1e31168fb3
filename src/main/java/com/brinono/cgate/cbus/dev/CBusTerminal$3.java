/*
 * Keeps powerValue and the load property in step both ways: refresh copies powerValue into the
 * property, and apply copies the property back.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$3
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$3(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final void refresh()
  {
    terminal.loadProperty.value = terminal.powerValue;
  }
  
  @Override
  public final void apply()
  {
    terminal.powerValue = terminal.loadProperty.value;
  }
}
