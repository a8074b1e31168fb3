package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the UnitPresent indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$1
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$1(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 0 selects this indicator's list. The six indicator handlers use 0 to 5 in turn.
    gateway.unitPresentIndicator.value = gateway.setNetworkBurden(0);
  }
}
