package com.brinono.cgate.cbus.pp.unitspec;

import java.util.Vector;

/**
 * The parameters of a unit specification file (its XML root element).
 */
public class Parameters {

	private Vector<Param> params = new Vector<Param>();

	public Param[] getParam() {
		// Returns a new array, so changes to it leave the list unchanged.
		return params.toArray(new Param[params.size()]);
	}

	public void setParam(Param[] list) {
		params.clear();
		// Replaces the whole list; a null array throws NullPointerException.
		for (Param p : list) params.add(p);
	}

	public void addParam(Param p) {
		params.add(p);
	}
}
