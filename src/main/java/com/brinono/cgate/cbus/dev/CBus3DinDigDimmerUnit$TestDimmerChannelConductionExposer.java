/*
 * Exposes the unit's channel conduction test as a command handler. invoke reads exactly two
 * integer tokens, a channel and a duration. If either is missing or out of range, or more tokens
 * follow, it rejects the call with one message; otherwise it runs the test through the unit's
 * static bridge and turns a CBusCommandException into a failed result with its message.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;

import java.util.StringTokenizer;

import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;
import unnamed.ClockFixListener;

class CBus3DinDigDimmerUnit$TestDimmerChannelConductionExposer
  extends ExposedCommandHandler
{
  private CBus3DinDigDimmerUnit unit;
  
  private CBus3DinDigDimmerUnit$TestDimmerChannelConductionExposer(CBus3DinDigDimmerUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    int valid = 1;
    int channel = -1;
    int duration = -1;
    if (tokenizer != null)
    {
      if (tokenizer.hasMoreTokens())
      {
        // Integer.parseInt throws NumberFormatException for a non-numeric token, and it is not
        // caught here.
        channel = Integer.parseInt(tokenizer.nextToken());
        // Channels run from 0 to groupCount - 1; with a groupCount of 4, channel 4 and channel -1
        // are both rejected.
        if ((channel >= unit.groupCount) || (channel < 0)) {
          valid = 0;
        }
      }
      else
      {
        valid = 0;
      }
      if (tokenizer.hasMoreTokens())
      {
        duration = Integer.parseInt(tokenizer.nextToken());
        // Duration must lie in 500..9900 inclusive or be exactly 65535; e.g. 400 and 10000 are
        // rejected, 500 and 9900 pass.
        if (((duration > 9900) || (duration < 500)) && (duration != 65535)) {
          valid = 0;
        }
      }
      else
      {
        valid = 0;
      }
      // A third token invalidates the call even when both values are in range.
      if (tokenizer.hasMoreTokens()) {
        valid = 0;
      }
    }
    MethodResult result;
    if (valid == 0)
    {
      result = new MethodResult(false);
      result.setMessage("Invalid argument(s).");
      return result;
    }
    try
    {
      result = new MethodResult(CBus3DinDigDimmerUnit.invokeTestDimmerChannelConduction(unit, unit.getSession(), unit.getNetwork(), channel, duration));
    }
    catch (CBusCommandException commandException)
    {
      result = new MethodResult(false);
      result.setMessage(commandException.getMessage());
    }
    return result;
  }
  
  CBus3DinDigDimmerUnit$TestDimmerChannelConductionExposer(CBus3DinDigDimmerUnit unit, byte ignored)
  {
    this(unit);
  }
}
