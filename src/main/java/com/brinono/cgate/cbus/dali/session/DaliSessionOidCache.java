/*
 * Indexes session objects by their OID in a ConcurrentHashMap, so register and unregister need no
 * locking; null arguments are ignored.
 */
package com.brinono.cgate.cbus.dali.session;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Index of the objects of one DALI session by object id.
 */
public class DaliSessionOidCache implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, DaliSessionOidType> objects = new ConcurrentHashMap<>();

	public final void register(DaliSessionOidType object) {
		if (object != null) {
			// A second object with the same OID replaces the first.
			objects.put(object.getOID(), object);
		}
	}

	public final void unregister(String oid) {
		if (oid != null) {
			objects.remove(oid);
		}
	}
}
