/*
 * Message-only PPException, so PPInjector's catch of PPException also catches it.
 */
package com.brinono.cgate.cbus.pp;

public class PPBadParamValueException extends PPException {

	public PPBadParamValueException(String message)
	{
		super(message);
	}

}
