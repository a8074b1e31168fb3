/*
 * Message-only subtype of CBusNetworkException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkPortFailureException extends CBusNetworkException {

	public CBusNetworkPortFailureException()
	{
		super();
	}

	public CBusNetworkPortFailureException(String message)
	{
		super(message);
	}

}
