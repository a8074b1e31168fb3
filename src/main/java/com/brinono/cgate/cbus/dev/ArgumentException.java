package com.brinono.cgate.cbus.dev;

/**
 * Wrong arguments given to a unit method.
 */
public class ArgumentException extends Exception {

	/**
	 * Checked, so callers must catch or declare it.
	 */
	public ArgumentException(String message)
	{
		super(message);
	}

}
