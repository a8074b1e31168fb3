/*
 * Message-only subtype of CBusNetworkException, so catching the parent also catches it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkPortInUseException extends CBusNetworkException {

	public CBusNetworkPortInUseException()
	{
		super();
	}

	public CBusNetworkPortInUseException(String message)
	{
		super(message);
	}

}
