package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the LampPower indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$4
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$4(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 3 selects this indicator's list; the neighbouring handlers use the other indices.
    gateway.lampPowerIndicator.value = gateway.setNetworkBurden(3);
  }
}
