/*
 * Checked exception holding only an optional message; several more specific network exceptions
 * extend it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworkException extends Exception {

	public CBusNetworkException()
	{
		super();
	}

	public CBusNetworkException(String message)
	{
		super(message);
	}

}
