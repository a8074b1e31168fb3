package com.brinono.cgate.cbus.dali.model;

import com.brinono.cgate.cbus.dali.catalog.CatalogDevice;
import com.brinono.cgate.cbus.dali.session.DaliSession;
import com.brinono.cgate.cbus.dali.session.DaliSessionOidType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catalog of a DALI session: the devices found on the gateway's two lines and the gateway's
 * extended parameters.
 */
public class DaliGatewayCatalog extends DaliSessionOidType {
	private static final long serialVersionUID = 1L;

	/**
	 * One DALI line of the catalog with its devices.
	 */
	public static class Line extends DaliSessionOidType {
		private static final long serialVersionUID = 1L;

		private final List<CatalogDevice> devices = new ArrayList<>();

		/**
		 * The live list, so changes made through it change the line itself.
		 */
		public List<CatalogDevice> getDevice() {
			return devices;
		}
	}

	private final DaliSession session;
	private final DaliGatewayExtParamMap extParams = new DaliGatewayExtParamMap();
	/**
	 * Always two lines. Arrays.asList gives a fixed-size list, so set works but add or remove
	 * throws UnsupportedOperationException.
	 */
	private final List<Line> lines = Arrays.asList(new Line(), new Line());

	public DaliGatewayCatalog(DaliSession session) {
		this.session = session;
	}

	public DaliGatewayExtParamMap getExtParams() {
		return extParams;
	}

	/**
	 * Hands out the list itself as an Iterable, so it always holds exactly the two lines.
	 */
	public Iterable<Line> getLineIterator() {
		return lines;
	}
}
