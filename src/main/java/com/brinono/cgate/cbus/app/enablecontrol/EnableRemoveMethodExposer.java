/*
 * Backs the EnableRemove method of one enable network variable.
 */
package com.brinono.cgate.cbus.app.enablecontrol;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;

class EnableRemoveMethodExposer extends ExposedCommandHandler {
	private CBusEnableNetworkVariable parent;
	EnableRemoveMethodExposer(CBusEnableNetworkVariable splitterUpDownAggregator) {
		parent = splitterUpDownAggregator;
	}
	
	@Override
	public final MethodResult invoke(StringTokenizer t, ClockFixListener callListener) {
	   // Only the saved-state file is deleted; the variable stays in the application's table, and
	   // the result is always reported as completed.
	   parent.deleteSavedFile();
	   return new MethodResult(true);
	}
	
}
