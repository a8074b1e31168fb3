/*
 * Message-only PPException, so PPInjector's catch of PPException also catches it.
 */
package com.brinono.cgate.cbus.pp;

public class PPArrayIndexException extends PPException {

	public PPArrayIndexException(String message)
	{
		super(message);
	}

}
