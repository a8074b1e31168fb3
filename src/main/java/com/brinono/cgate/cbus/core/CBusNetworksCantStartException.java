/*
 * Message-only subtype of CBusNetworksException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworksCantStartException extends CBusNetworksException {

	public CBusNetworksCantStartException()
	{
		super();
	}

	public CBusNetworksCantStartException(String message)
	{
		super(message);
	}

}
