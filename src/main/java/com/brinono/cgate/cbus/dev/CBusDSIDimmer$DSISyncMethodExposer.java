/*
 * Exposed command that has the dimmer fetch its status over the request's access session and wraps
 * the boolean outcome in a method result.
 */
package com.brinono.cgate.cbus.dev;

import java.util.StringTokenizer;

import unnamed.AccessSession;
import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.ManagedObject;
import unnamed.MethodResult;

class CBusDSIDimmer$DSISyncMethodExposer
  extends ExposedCommandHandler
{
  private CBusDSIDimmer unit;
  
  CBusDSIDimmer$DSISyncMethodExposer(CBusDSIDimmer unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final MethodResult invoke(StringTokenizer tokenizer, ClockFixListener listener)
  {
    AccessSession session = ManagedObject.contextFromRequest(listener);
    // When the listener gives no request context, the unit's own session is used instead.
    if (session == null)
    {
      session = unit.getSession();
    }
    return new MethodResult(unit.fetchStatus(session));
  }
}
