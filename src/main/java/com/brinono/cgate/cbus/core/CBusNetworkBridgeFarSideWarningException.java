/*
 * Message-only subtype of CBusNetworkException with no state of its own, so catching the parent
 * type also catches it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkBridgeFarSideWarningException extends CBusNetworkException {

	public CBusNetworkBridgeFarSideWarningException()
	{
		super();
	}

	public CBusNetworkBridgeFarSideWarningException(String message)
	{
		super(message);
	}

}
