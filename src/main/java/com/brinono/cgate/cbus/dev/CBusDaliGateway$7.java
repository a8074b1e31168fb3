package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;

/**
 * Refresh handler for the Applications property: the applications read from the gateway at probe
 * time as a comma-separated list, empty when they could not be read.
 */
class CBusDaliGateway$7
  extends ExposedCommandHandler
{
  private CBusDaliGateway gateway;

  CBusDaliGateway$7(CBusDaliGateway gateway)
  {
    this.gateway = gateway;
  }

  @Override
  public final void refresh()
  {
    int[] data = gateway.applicationData;
    StringBuilder text = new StringBuilder();
    // Data {56, 203} gives "56,203"; null or empty data gives an empty string.
    if (data != null)
    {
      for (int i = 0; i < data.length; i++)
      {
        if (i > 0)
        {
          text.append(",");
        }
        text.append(data[i]);
      }
    }
    gateway.applicationsIndicator.value = text.toString();
  }
}
