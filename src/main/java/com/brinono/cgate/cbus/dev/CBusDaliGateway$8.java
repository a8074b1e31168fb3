package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the ErrorReportDeviceId setting: the device id read from the gateway at
 * probe time, 0 when it could not be read.
 */
class CBusDaliGateway$8
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$8(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    int[] data = gateway.errorReportData;
    // Only the first element is used; null or empty data gives 0.
    gateway.errorReportDeviceId.value = (data != null && data.length > 0) ? data[0] : 0;
  }
}
