/*
 * Checked exception for device errors, with or without a message.
 */
package com.brinono.cgate.cbus.dev;

public class CBusDeviceException extends Exception {

	public CBusDeviceException()
	{
		super();
	}

	public CBusDeviceException(String message)
	{
		super(message);
	}

}
