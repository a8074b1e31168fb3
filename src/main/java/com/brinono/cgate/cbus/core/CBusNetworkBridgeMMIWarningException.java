/*
 * Message-only subtype of CBusNetworkException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkBridgeMMIWarningException extends CBusNetworkException {

	public CBusNetworkBridgeMMIWarningException()
	{
		super();
	}

	public CBusNetworkBridgeMMIWarningException(String message)
	{
		super(message);
	}

}
