package com.brinono.cgate.cbus.dev;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;

/**
 * Handler for the eDLT's FactoryDefault method; takes no arguments and ignores the tokenizer.
 */
class FactoryDefaultMethodExposer
  extends ExposedCommandHandler
{
  private CBusEdlt unit;

  FactoryDefaultMethodExposer(CBusEdlt unit)
  {
    this.unit = unit;
  }

  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    // The listener itself is passed to sendReset, with no session taken from the request; its
    // result is wrapped.
    return new MethodResult(unit.sendReset(listener));
  }
}
