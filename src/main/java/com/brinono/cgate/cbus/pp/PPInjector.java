package com.brinono.cgate.cbus.pp;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBusDeviceException;

import java.util.ArrayList;

import unnamed.AccessSession;
import unnamed.UnitMemory;

/**
 * Writes single program parameters into a unit: the parameter is read from the unit through its
 * unit specification, changed, and saved back (saved to NVM where the unit needs it).
 */
public class PPInjector {

	public class PPInjectorException extends Exception {
		public PPInjectorException(String message) {
			super(message);
		}
	}

	public CBusUnit unit;
	private CBusBaseNetwork network;
	private AccessSession session;

	public PPInjector(CBusBaseNetwork network, CBusUnit unit, AccessSession session) {
		this.network = network;
		this.unit = unit;
		this.session = session;
	}

	/**
	 * Sets the named parameter to the value; with verify the unit is read again afterwards and
	 * must give the value written.
	 */
	public void setParameter(String name, String value, boolean verify) throws PPInjectorException, CBusDeviceException {
		// A missing unit fails before anything is read from or written to the unit.
		if (unit == null) throw new PPInjectorException("No unit available");
		String address = unit.signature.getAddress();
		UnitMemory memory = new UnitMemory(address, network.name + " " + name, null);
		// The same one-entry tag list is used for the load, the save and the check read.
		ArrayList<String> tags = new ArrayList<String>();
		tags.add(name);
		try {
			// The unit is read before the change, so the save starts from the unit's current
			// contents.
			memory.loadFromUnit(null, address, true, tags, null, new ArrayList<String>(), null, session);
			memory.setParam(name, value, null);
			memory.saveToUnit(null, null, tags, null, null, session);
			if (verify) {
				// A new memory is used so the check reads the unit again instead of the values
				// just set.
				UnitMemory check = new UnitMemory(address, network.name + " " + name, null);
				check.loadFromUnit(null, address, true, tags, null, new ArrayList<String>(), null, session);
				String read = check.formatParam(check.getSpec().getParam(name), 0, null);
				// Both sides are formatted the same way, so the comparison is on formatted text
				// rather than the value string given; a mismatch throws CBusDeviceException.
				if (!read.equals(memory.formatParam(memory.getSpec().getParam(name), 0, null))) {
					throw new CBusDeviceException("Parameter " + name + " reads back as " + read);
				}
			}
		} catch (PPException e) {
			// Only the message is kept; CBusDeviceException is not caught here and reaches the
			// caller unchanged.
			throw new PPInjectorException(e.getMessage());
		}
	}
}
