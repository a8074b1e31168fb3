/*
 * Checked exception whose message can come with a numeric code and a response code and text; the
 * shorter constructors leave these public fields at zero or null.
 */
package com.brinono.cgate.cbus.core;

import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

public class CBusCommandException extends Exception {

	public int code;
	public int responseCode;
	public String responseText;

	public CBusCommandException()
	{
		super();
	}

	public CBusCommandException(String message)
	{
		super(message);
	}

	public CBusCommandException(int code, String message, int responseCode, String responseText)
	{
		super(message);
		this.code = code;
		this.responseCode = responseCode;
		this.responseText = responseText;
	}

	/**
	 * Logs the failure as a send error.
	 */
	public void report()
	{
		// A code of zero, which the shorter constructors leave in place, is logged as 827 instead.
		SysEvent.log(2, code == 0 ? 827 : code, (ObjectSignature) null, "C-Bus Send Error: " + getMessage());
	}

}
