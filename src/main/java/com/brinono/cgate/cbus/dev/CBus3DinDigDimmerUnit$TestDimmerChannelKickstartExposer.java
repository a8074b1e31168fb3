/*
 * Exposed command that parses a channel and three kickstart values, runs the unit's kickstart test
 * on the unit's own session and network, and wraps the boolean outcome; parsing and the
 * invalid-argument reply are shared with the fades exposer.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;

import java.util.StringTokenizer;

import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;
import unnamed.ClockFixListener;

class CBus3DinDigDimmerUnit$TestDimmerChannelKickstartExposer
  extends ExposedCommandHandler
{
  private CBus3DinDigDimmerUnit unit;
  
  private CBus3DinDigDimmerUnit$TestDimmerChannelKickstartExposer(CBus3DinDigDimmerUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    // Arguments: channel, then the three kickstart values; their ranges are checked by the command.
    int[] values = CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer.channelArgs(unit, tokenizer, 4);
    // Null means a token is missing, the channel is at or above groupCount or negative, or extra
    // tokens follow; for example, channel 5 with groupCount 4 is rejected.
    if (values == null)
    {
      return CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer.invalid();
    }
    MethodResult result;
    try
    {
      result = new MethodResult(unit.testDimmerChannelKickstart(unit.getSession(), unit.getNetwork(), values[0], values[1], values[2], values[3]));
    }
    catch (CBusCommandException commandException)
    {
      // A refused command becomes a failed result carrying the exception message instead of
      // propagating.
      result = new MethodResult(false);
      result.setMessage(commandException.getMessage());
    }
    return result;
  }
  
  /**
   * The byte argument is ignored; this only delegates to the private constructor.
   */
  CBus3DinDigDimmerUnit$TestDimmerChannelKickstartExposer(CBus3DinDigDimmerUnit unit, byte ignored)
  {
    this(unit);
  }
}
