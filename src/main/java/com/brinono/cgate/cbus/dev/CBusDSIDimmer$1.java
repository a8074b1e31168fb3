/*
 * Refresh handler that copies the dimmer's current status text into its status indicator value.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusDSIDimmer$1
  extends ExposedCommandHandler
{
  private CBusDSIDimmer unit;
  
  CBusDSIDimmer$1(CBusDSIDimmer unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void refresh()
  {
    unit.statusIndicator.value = unit.getStatusText();
  }
}
