/*
 * Calls the dimmer's sendClearLog with the context built from the request listener and wraps its
 * result in a new MethodResult; the argument tokenizer is never read.
 */
package com.brinono.cgate.cbus.dev;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.ManagedObject;
import unnamed.MethodResult;

public final class ClearLogMethodExposer extends ExposedCommandHandler
{
	private CBusGOC2Dimmer unit;

	public ClearLogMethodExposer(CBusGOC2Dimmer unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final MethodResult invoke(StringTokenizer args, ClockFixListener listener)
	{
		return new MethodResult(unit.sendClearLog(ManagedObject.contextFromRequest(listener)));
	}
}
