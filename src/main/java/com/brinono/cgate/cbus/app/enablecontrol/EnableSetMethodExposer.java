package com.brinono.cgate.cbus.app.enablecontrol;

import com.brinono.cgate.sys.expose.MethodException;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;

class EnableSetMethodExposer extends ExposedCommandHandler {
	private CBusEnableNetworkVariable parent;
	/**
	 * Arguments: a value or level tag, then optionally FORCE. A send that fails or is refused
	 * for the variable's state is reported as a MethodException.
	 */
	EnableSetMethodExposer(CBusEnableNetworkVariable variable) {
		parent = variable;
	}

	@Override
	public final MethodResult invoke(StringTokenizer t, ClockFixListener callListener) throws MethodException {
		// The first token must be the value or level tag; it is consumed here.
		int value = parent.parseValue(t);
		// Only a second token equal to force, in any case, sets force. Any other second token is
		// consumed and ignored, and later tokens are never read.
		boolean force = t.hasMoreTokens() && t.nextToken().equalsIgnoreCase("force");
		// A false result from sendSet becomes an exception, so a normal return always reports
		// success.
		if (!parent.sendSet(value, force, callListener.getCommandResult()))
			throw new MethodException("enable set command failed");
		return new MethodResult(true);
	}
}
