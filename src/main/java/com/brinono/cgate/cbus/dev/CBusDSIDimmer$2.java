/*
 * Refresh handler that copies the dimmer's getPicStatusText result into its version indicator
 * value.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

class CBusDSIDimmer$2
  extends ExposedCommandHandler
{
  private CBusDSIDimmer unit;
  
  CBusDSIDimmer$2(CBusDSIDimmer unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void refresh()
  {
    unit.versionIndicator.value = unit.getPicStatusText();
  }
}
