package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the LampStatus indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$3
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$3(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 2 selects this indicator's list; the neighbouring handlers use the other indices.
    gateway.lampStatusIndicator.value = gateway.setNetworkBurden(2);
  }
}
