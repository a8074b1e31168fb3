package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;

import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * Makes a gateway's extended parameter map on first use.
 */
class CBusDaliGateway$LazyInitializerExtParam
  extends LazyInitializer<DaliGatewayExtParamMap>
{
  /**
   * LazyInitializer calls this once, and every later get returns the same map.
   */
  @Override
  protected DaliGatewayExtParamMap initialize()
  {
    return new DaliGatewayExtParamMap();
  }
}
