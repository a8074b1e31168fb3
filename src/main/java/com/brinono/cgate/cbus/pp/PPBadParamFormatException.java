/*
 * Message-only PPException, so PPInjector's catch of PPException also catches it.
 */
package com.brinono.cgate.cbus.pp;

public class PPBadParamFormatException extends PPException {

	public PPBadParamFormatException(String message)
	{
		super(message);
	}

}
