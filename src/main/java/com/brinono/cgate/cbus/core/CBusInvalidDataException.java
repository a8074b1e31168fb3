/*
 * Message-only subtype of CBusNetworkException, so any handler catching the parent also catches
 * it.
 */
package com.brinono.cgate.cbus.core;

public class CBusInvalidDataException extends CBusNetworkException {

	public CBusInvalidDataException()
	{
		super();
	}

	public CBusInvalidDataException(String message)
	{
		super(message);
	}

}
