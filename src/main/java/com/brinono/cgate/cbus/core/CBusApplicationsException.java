/*
 * Checked exception with an optional message; both constructors pass straight through to
 * Exception.
 */
package com.brinono.cgate.cbus.core;

public class CBusApplicationsException extends Exception {

	public CBusApplicationsException()
	{
		super();
	}

	public CBusApplicationsException(String message)
	{
		super(message);
	}

}
