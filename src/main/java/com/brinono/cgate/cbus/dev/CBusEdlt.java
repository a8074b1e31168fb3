/*
 * Models an eDLT unit as an OEM unit. Its application pair is kept in step with two registers at
 * 0x10 on the unit, and its 44-entry widget group list is read into a comma-separated string.
 * Reading, validating, refreshing and probing all go through readApplications, which overwrites
 * the applications array only when the unit answers. setApplications is overridden so that values
 * passed to it are dropped and a fresh read from the unit is used instead. A factory-default
 * function is exposed through the method list, and sendReset writes a fixed pair of values into
 * the same two registers.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.ConfigProperty;
import unnamed.DaliGatewayInterface;
import unnamed.ClockFixListener;
import unnamed.ExposedFunction;
import unnamed.CBusCommandRequest;
import unnamed.DaliReadCommand;
import unnamed.VirtualUnit;
import unnamed.DaliBlockCommand;

public class CBusEdlt extends CBusOEMUnit implements DaliGatewayInterface, VirtualUnit {
	/**
	 * Comma-separated group list, holding whatever was written last: either readGroupList from the
	 * unit or the WidgetGroups property handler.
	 */
	String groupList;
	ConfigProperty widgetGroups = new ConfigProperty("WidgetGroups",
			"List of groups used by eDLT Widget 6 to Widget 21", 2, 8, new ByteArrayValueHandler() {
				public boolean setValue(Object obj) {
					boolean ok = super.setValue(obj);
					// Copies the property's stored value into groupList whether or not the base
					// handler accepted the new value.
					groupList = value;
					return ok;
				}
			}, "");
	private ExposedFunction factoryDefault;

	public CBusEdlt(CBusNetwork n, int unitAddress, String ge, String o1, int ip,
			int o2, int o3) {
		super(n, unitAddress, ge, o1, ip, o2, o3);
		this.attributes.add(widgetGroups);

		factoryDefault = new ExposedFunction("FactoryDefault",
				"Reset the eDLT unit to factory default.", 5,
				new FactoryDefaultMethodExposer(this));
		this.methods.add(factoryDefault);

		// Default application pair, kept until readApplications replaces it with the unit's two
		// registers at 0x10.
		this.applications = new int[] { 0x38, 255 };
		this.forced = false;
	}

	public static int getPPPageCountOverride() {
		return 0x22;
	}

	@Override
	public final boolean readFromNetwork(AccessSession as) {
		boolean ok = super.readFromNetwork(as);
		ok &= readApplications(as);
		// the group list is read, but its result does not count
		readGroupList(as);
		return ok;
	}


	public final boolean isSettable() {
		return false;
	}

	@Override
	public final boolean probeUnit(AccessSession as) {
		CBusCommandRequest resp = new CBusCommandRequest();
		resp.listener = as;
		resp.setNetwork(getNetwork());
		resp.setRetryOverride(0);
		resp.setTimeout(2000);
		resp.retryCount = 0;
		try {
			resp.setRange(unitAddress, 251, 9); resp.send();
		} catch (CBusCommandException e) {
			return false;
		}
		int[] nd = resp.getRegisters(251, 9);
		if (nd == null || nd.length != 9) {
			return false;
		}
		setApplications(nd);
		return true;
	}

	@Override
	public final boolean validateAll(AccessSession as, int errors) {
		boolean ok = super.validateAll(as, errors);
		ok &= readApplications(as);
		return ok;
	}

	@Override
	public final boolean refreshIfNeeded(AccessSession as) {
		readApplications(as);
		SysEvent.log(8, 736, signature, "applications:"
				+ Integer.toString(applications[0]) + ","
				+ Integer.toString(applications[1]));
		return true;
	}

	@Override
	public final void setApplications(int[] apps) {
		SysEvent.log(9, 999, signature, "SETAPPLICATION() INTERCEPTED");
		readApplications(getSession());
		forced = true;
	}

	/**
	 * Reads two registers at 0x10 into applications. A null result or a send exception leaves the
	 * previous array in place, and the method reports true in every case.
	 */
	public final boolean readApplications(AccessSession as) {
		DaliReadCommand resp = new DaliReadCommand();
		resp.attach(as, getNetwork());
		try {
			resp.addRequest(this.getUnitAddress(), 0x10, 2); resp.send();
			int[] nd;
			nd = resp.getResult(0x10, 2);
			if (nd != null) {
				this.applications = nd;
			}
		} catch (CBusCommandException e) {
			// just ignore it
		}
		return true;
	}

	/**
	 * Makes one 3-second attempt with no retries to read 44 registers from 250. On a send failure,
	 * or a reply shorter than 44, it returns false and groupList keeps its earlier value.
	 */
	private boolean readGroupList(AccessSession as) {
		DaliReadCommand resp = new DaliReadCommand();
		resp.listener = as;
		resp.setNetwork(getNetwork());
		resp.setRetryOverride(0);
		resp.setTimeout(3000);
		resp.retryCount = 0;
		try {
			resp.addRequest(unitAddress, 250, 44); resp.send();
		} catch (CBusCommandException e3) {
			return false;
		}
		int[] res = resp.getResult(250, 44);
		if (res == null || res.length < 44) {
			return false;
		}
		int[] nd = new int[44];
		// Copies exactly 44 values into a comma-joined list with 43 commas, e.g. values
		// 0..43 give "0,1,2,...,43".
		System.arraycopy(res, 0, nd, 0, 44);
		String groups = "";
		for (int i = 0; i < 44; i++) {
			groups += nd[i];
			if (i != 43) {
				groups += ",";
			}
		}
		this.groupList = groups;
		return true;
	}

	/**
	 * Writes to the same two-register block at 0x10 that readApplications reads, using the session
	 * taken from the calling request. Returns false only when sending throws.
	 */
	boolean sendReset(ClockFixListener bc) {
		AccessSession as = contextFromRequest(bc);
		DaliBlockCommand resp = new DaliBlockCommand();
		resp.attach(as, this.network);
		try {
			int[] appsets = { 0xb2, 0xb2 };
			resp.setData(this.getUnitAddress(), 0x10, 0x10, appsets, 2); resp.send();
		} catch (CBusCommandException e) {
			return false;
		}
		return true;
	}
}
