package com.brinono.cgate.cbus.dali.session;

import java.io.Serializable;
import java.util.UUID;

/**
 * An object of a DALI session that the session's OID cache can find by its object id.
 */
public abstract class DaliSessionOidType implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A new random id for each instance. It is final, so a deserialized copy keeps the stored id.
	 */
	private final String oid = UUID.randomUUID().toString();

	public final String getOID() {
		return oid;
	}
}
