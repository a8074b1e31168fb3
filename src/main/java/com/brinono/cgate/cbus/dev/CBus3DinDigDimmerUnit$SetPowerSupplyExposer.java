/*
 * Exposes the unit's power supply switch as a command handler. invoke reads one token and maps it
 * to a flag, then calls the unit's static bridge with the unit's session and network. A thrown
 * CBusCommandException becomes a failed result holding the exception's message.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;

import java.util.StringTokenizer;

import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;
import unnamed.ClockFixListener;

class CBus3DinDigDimmerUnit$SetPowerSupplyExposer
  extends ExposedCommandHandler
{
  private CBus3DinDigDimmerUnit unit;
  
  private CBus3DinDigDimmerUnit$SetPowerSupplyExposer(CBus3DinDigDimmerUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    boolean enable = false;
    // Only the first token is read, so extra tokens are ignored; StringTokenizer.nextToken throws
    // NoSuchElementException when there is none.
    String token = tokenizer.nextToken();
    MethodResult result;
    // Exactly "1" enables and "0" disables; anything else, e.g. "true" or "01", returns a failure
    // without contacting the unit.
    if ("1".equals(token))
    {
      enable = true;
    }
    else if ("0".equals(token))
    {
      enable = false;
    }
    else
    {
      result = new MethodResult(false);
      result.setMessage("Invalid argument.");
      return result;
    }
    try
    {
      result = new MethodResult(CBus3DinDigDimmerUnit.invokeSetPowerSupply(unit, unit.getSession(), unit.getNetwork(), enable));
    }
    catch (CBusCommandException commandException)
    {
      MethodResult failure = new MethodResult(false);
      failure.setMessage(commandException.getMessage());
      result = failure;
    }
    return result;
  }
  
  CBus3DinDigDimmerUnit$SetPowerSupplyExposer(CBus3DinDigDimmerUnit unit, byte ignored)
  {
    this(unit);
  }
}
