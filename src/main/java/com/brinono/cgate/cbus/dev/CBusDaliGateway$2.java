package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the UnitStatus indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$2
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$2(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 1 selects this indicator's list; the neighbouring handlers use the other indices.
    gateway.unitStatusIndicator.value = gateway.setNetworkBurden(1);
  }
}
