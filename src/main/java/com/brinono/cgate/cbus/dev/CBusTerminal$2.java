/*
 * Copies the terminal's power field into its power property on each refresh; this handler defines
 * no apply step.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$2
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$2(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final void refresh()
  {
    terminal.powerProperty.value = terminal.power;
  }
}
