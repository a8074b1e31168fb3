package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;

import java.util.StringTokenizer;

import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;
import unnamed.ClockFixListener;

/**
 * Runs the fade test: a channel and a fade value, with a command failure turned into a failed
 * result.
 */
class CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer
  extends ExposedCommandHandler
{
  private CBus3DinDigDimmerUnit unit;
  
  private CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer(CBus3DinDigDimmerUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    // Arguments: channel and fade value; the value's range is checked by the command.
    int[] values = channelArgs(unit, tokenizer, 2);
    if (values == null)
    {
      return invalid();
    }
    MethodResult result;
    try
    {
      result = new MethodResult(unit.testDimmerChannelFades(unit.getSession(), unit.getNetwork(), values[0], values[1]));
    }
    catch (CBusCommandException commandException)
    {
      result = new MethodResult(false);
      result.setMessage(commandException.getMessage());
    }
    return result;
  }
  
  /**
   * A new failed result on each call, so callers may change it freely.
   */
  static MethodResult invalid()
  {
    MethodResult result = new MethodResult(false);
    result.setMessage("Invalid argument(s).");
    return result;
  }

  /**
   * The channel and the count-1 values after it; null when one is missing, the channel is not
   * one of the unit's (zero-based, below its channel count) or more tokens follow.
   */
  static int[] channelArgs(CBus3DinDigDimmerUnit unit, StringTokenizer tokenizer, int count)
  {
    int[] values = new int[count];
    for (int i = 0; i < values.length; i++)
    {
      if (tokenizer == null || !tokenizer.hasMoreTokens())
      {
        return null;
      }
      // A token that is not a number throws NumberFormatException rather than giving null.
      values[i] = Integer.parseInt(tokenizer.nextToken());
    }
    // With 4 channels, "3 50" gives {3, 50}, while "4 50" and "3 50 7" give null.
    if ((values[0] >= unit.groupCount) || (values[0] < 0) || tokenizer.hasMoreTokens()) {
      return null;
    }
    return values;
  }
  
  /**
   * Package-visible route to the private constructor; the byte is not used.
   */
  CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer(CBus3DinDigDimmerUnit unit, byte ignored)
  {
    this(unit);
  }
}
