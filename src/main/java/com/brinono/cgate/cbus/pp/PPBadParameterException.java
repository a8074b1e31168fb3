/*
 * Message-only PPException, so PPInjector's catch of PPException also catches it.
 */
package com.brinono.cgate.cbus.pp;

public class PPBadParameterException extends PPException {

	public PPBadParameterException(String message)
	{
		super(message);
	}

}
