/*
 * Copies the terminal's level field into its level property on each refresh; this handler defines
 * no apply step.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$1
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$1(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final void refresh()
  {
    terminal.levelProperty.value = terminal.level;
  }
}
