package com.brinono.cgate.cbus.dali.catalog;

import com.brinono.cgate.cbus.dali.session.DaliSessionOidType;

import java.util.ArrayList;
import java.util.List;

/**
 * A DALI device in the gateway catalog, with its channels.
 */
public class CatalogDevice extends DaliSessionOidType {
	private static final long serialVersionUID = 1L;

	private List<CatalogChannel> channels = new ArrayList<>();

	/**
	 * Returns the live list: changes made through it change the device itself.
	 */
	public List<CatalogChannel> getChannels() {
		return channels;
	}
}
