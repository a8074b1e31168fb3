/*
 * Checked exception holding only an optional message; several subtypes here extend it.
 */
package com.brinono.cgate.cbus.core;

public class CBusNetworksException extends Exception {

	public CBusNetworksException()
	{
		super();
	}

	public CBusNetworksException(String message)
	{
		super(message);
	}

}
