/*
 * Message-only subtype of CBusNetworkException, so catching the parent also catches it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkNoPortException extends CBusNetworkException {

	public CBusNetworkNoPortException()
	{
		super();
	}

	public CBusNetworkNoPortException(String message)
	{
		super(message);
	}

}
