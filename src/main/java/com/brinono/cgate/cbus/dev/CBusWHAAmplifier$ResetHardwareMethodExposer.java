/*
 * When the exposed method is invoked, runs the amplifier's resetHardware with the context
 * ManagedObject builds from the request listener and returns its result as is; the tokenizer's
 * arguments are never read.
 */
package com.brinono.cgate.cbus.dev;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.ManagedObject;
import unnamed.MethodResult;

class CBusWHAAmplifier$ResetHardwareMethodExposer
  extends ExposedCommandHandler
{
  private CBusWHAAmplifier amplifier;
  
  CBusWHAAmplifier$ResetHardwareMethodExposer(CBusWHAAmplifier amplifier)
  {
    this.amplifier = amplifier;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    return amplifier.resetHardware(ManagedObject.contextFromRequest(listener));
  }
}
