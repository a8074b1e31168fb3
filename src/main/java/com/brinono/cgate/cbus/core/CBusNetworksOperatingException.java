/*
 * Message-only subtype of CBusNetworksException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworksOperatingException extends CBusNetworksException {

	public CBusNetworksOperatingException()
	{
		super();
	}

	public CBusNetworksOperatingException(String message)
	{
		super(message);
	}

}
