/*
 * On each refresh, fills the terminal's groups property with the text getGroupsText builds; this
 * handler defines no apply step.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusTerminal$4
  extends ExposedCommandHandler
{
  private CBusTerminal terminal;
  
  CBusTerminal$4(CBusTerminal terminal)
  {
    this.terminal = terminal;
  }
  
  @Override
  public final void refresh()
  {
    terminal.groupsProperty.value = terminal.getGroupsText();
  }
}
