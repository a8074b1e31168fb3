package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the ErrorAcknowledged indicator: it copies the gateway's indicator list.
 */
class CBusDaliGateway$6
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$6(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    // Index 5 selects this indicator's list; the neighbouring handlers use the other indices.
    gateway.errorAckIndicator.value = gateway.setNetworkBurden(5);
  }
}
