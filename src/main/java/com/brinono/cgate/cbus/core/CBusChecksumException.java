/*
 * Checked exception holding only an optional message and no other state.
 */
package com.brinono.cgate.cbus.core;

public class CBusChecksumException extends Exception {

	public CBusChecksumException()
	{
		super();
	}

	public CBusChecksumException(String message)
	{
		super(message);
	}

}
