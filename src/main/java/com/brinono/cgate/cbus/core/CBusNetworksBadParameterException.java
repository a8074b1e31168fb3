/*
 * Message-only subtype of CBusNetworksException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworksBadParameterException extends CBusNetworksException {

	public CBusNetworksBadParameterException()
	{
		super();
	}

	public CBusNetworksBadParameterException(String message)
	{
		super(message);
	}

}
