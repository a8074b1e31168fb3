/*
 * Message-only PPException, so PPInjector's catch of PPException also catches it.
 */
package com.brinono.cgate.cbus.pp;

public class PPNoValidDataException extends PPException {

	public PPNoValidDataException(String message)
	{
		super(message);
	}

}
