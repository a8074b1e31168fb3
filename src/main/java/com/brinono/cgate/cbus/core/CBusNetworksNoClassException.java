/*
 * Message-only subtype of CBusNetworksException, so catching the parent also catches it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworksNoClassException extends CBusNetworksException {

	public CBusNetworksNoClassException()
	{
		super();
	}

	public CBusNetworksNoClassException(String message)
	{
		super(message);
	}

}
