/*
 * Message-only subtype of CBusNetworkException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkStreamFailureException extends CBusNetworkException {

	public CBusNetworkStreamFailureException()
	{
		super();
	}

	public CBusNetworkStreamFailureException(String message)
	{
		super(message);
	}

}
