/*
 * Exposes the unit's factory reset as a command handler. invoke ignores its tokenizer and listener
 * and runs the reset through the unit's static bridge, using the unit's own session and network.
 * It wraps the boolean outcome in a MethodResult.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;

import java.util.StringTokenizer;

import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;
import unnamed.ClockFixListener;

class CBus3DinDigDimmerUnit$ResetFactoryDefaultExposer
  extends ExposedCommandHandler
{
  private CBus3DinDigDimmerUnit unit;
  
  private CBus3DinDigDimmerUnit$ResetFactoryDefaultExposer(CBus3DinDigDimmerUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    try
    {
      return new MethodResult(CBus3DinDigDimmerUnit.invokeResetFactoryDefault(unit, unit.getSession(), unit.getNetwork()));
    }
    catch (CBusCommandException commandException)
    {
      // A thrown CBusCommandException becomes a failed result carrying its message; a plain false
      // from the reset gives a failed result with no message.
      MethodResult result = new MethodResult(false);
      result.setMessage(commandException.getMessage());
      return result;
    }
  }
  
  CBus3DinDigDimmerUnit$ResetFactoryDefaultExposer(CBus3DinDigDimmerUnit unit, byte ignored)
  {
    this(unit);
  }
}
