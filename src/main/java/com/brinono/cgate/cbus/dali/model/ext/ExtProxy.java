package com.brinono.cgate.cbus.dali.model.ext;

import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;

/**
 * Access to the extended parameter map it was made for.
 */
public class ExtProxy {
	private final DaliGatewayExtParamMap paramMap;

	/**
	 * Keeps the map itself, so later changes to it show through here.
	 */
	public ExtProxy(DaliGatewayExtParamMap paramMap) {
		this.paramMap = paramMap;
	}
}
