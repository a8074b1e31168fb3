/*
 * Checked base of the PP exceptions; PPInjector turns any of them into a PPInjectorException.
 */
package com.brinono.cgate.cbus.pp;

public class PPException extends Exception {

	public PPException(String message)
	{
		super(message);
	}

}
