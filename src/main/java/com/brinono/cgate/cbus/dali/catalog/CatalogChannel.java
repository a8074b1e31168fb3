package com.brinono.cgate.cbus.dali.catalog;

import com.brinono.cgate.cbus.dali.session.DaliSessionOidType;

/**
 * One channel of a catalogued DALI device.
 */
public class CatalogChannel extends DaliSessionOidType {
	/**
	 * Fixed so serialized channels still load after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
