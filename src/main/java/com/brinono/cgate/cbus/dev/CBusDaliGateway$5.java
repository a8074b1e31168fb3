package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the PowerFailure indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$5
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$5(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 4 selects this indicator's list; the neighbouring handlers use the other indices.
    gateway.powerFailureIndicator.value = gateway.setNetworkBurden(4);
  }
}
