/*
 * Message-only subtype of CBusNetworkException, so any handler for the parent also receives it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkMMIIncompleteException extends CBusNetworkException {

	public CBusNetworkMMIIncompleteException()
	{
		super();
	}

	public CBusNetworkMMIIncompleteException(String message)
	{
		super(message);
	}

}
