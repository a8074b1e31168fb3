package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AttributeGetter;
import unnamed.AccessSession;
import unnamed.CBusApplication;
import unnamed.CBusGroup;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;

/**
 * This class represents a generic IO Unit. <br>
 * <br>
 * Apart from keeping track of its address, the specific unit type and the group
 * addresses used by the unit, this class keeps the group handlers bound to
 * each of the unit's inputs
 */
public class CBus2IOUnit extends CBus2Unit {
	/**
	 * array of group handlers
	 */
	CBusGroup[] groupHandlers = new CBusGroup[16];
	boolean diagnosticsOverridden = false;
	boolean overrideResult = true;

	/**
	 * Constructor Function for a generic IO unit.
	 *
	 * @param cNetwork the CBusNetwork object the unit is associated to
	 * @param unitAddress the CBUS address of the unit
	 * @param typeName the text description of the unit type
	 * @param firmware the firmware version of the unit
	 * @param major0 passed on to the base unit
	 * @param minor0 passed on to the base unit
	 * @param updated0 passed on to the base unit
	 */
	public CBus2IOUnit(CBusNetwork cNetwork, int unitAddress, String typeName, String firmware, int major0, int minor0, int updated0) {
		super(cNetwork, unitAddress, typeName, firmware, major0, minor0, updated0);
		attributes.add(this.areaSetting);
		this.groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2,
										8, new AttributeGetter() {
			@Override
			public String get() { return CBus2IOUnit.this.getGroupList(); }
		}, "");
		attributes.add(this.groupsProperty);
	}
	public CBus2IOUnit(int unitAddress, CBusNetwork cNetwork) {
		super(unitAddress, cNetwork);
		attributes.add(this.areaSetting);
		this.groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2,
										8, new AttributeGetter() {
			@Override
			public String get() { return CBus2IOUnit.this.getGroupList(); }
		}, "");
		attributes.add(this.groupsProperty);
	}

	/**
	 * Reads the group addresses configured for the unit
	 *
	 * @param acSess the access session used to communicate with the unit
	 * @return true, if the group addresses were read, and if they are valid;
	 *         false otherwise
	 */
	boolean readGroupAddresses(AccessSession acSess) {
		// Reads one group-address register per channel, starting at 0x50.
		int[] groupArray = this.readRegisters(acSess, 0x50, groupCount);
		if (groupArray == null) {
			SysEvent.log(8, 
				783, this.network.signature,
				"Group Address count does not match for unit:"
				+ Integer.toString(this.unitAddress));
			return false;
		} else {
			// A short read is rejected before any group is stored, so addresses are never partly
			// updated.
			if (groupArray.length != groupCount) {
				SysEvent.log(8, 
					783,
					this.network.signature,
					"Group Address count does not match for unit:"
						+ Integer.toString(this.unitAddress));
				return false;
			}
			// store the group address for each input
			for (int i = 0; i < groupCount; i++)
				this.setGroup(i, groupArray[i]);
			return true;
		}
	}
	protected static int[] asGroupArray(int[] observed) { return observed; }
	/**
	 * Sets the group address of the specified input of this IO unit and
	 * rebinds the input to the matching group handler.
	 *
	 * @param inputIndex the (0-based) index number of the input to change
	 * @param groupAddress the new associated group address
	 */
	protected final void setGroup(int inputIndex, int groupAddress) {
		// Unchanged addresses are skipped unless forceGroupUpdate is set, in which case the
		// handler is rebound anyway.
		if (super.groups[inputIndex] == groupAddress
			&&
			!forced)
			return;
		// Remember whether any group address actually changed
		this.configChanged |= super.groups[inputIndex] != groupAddress;

		// The unit must leave its old group before rebinding, or the old handler keeps notifying
		// it.
		if (this.groupHandlers[inputIndex] != null)
			this.groupHandlers[inputIndex].onUnitRemoved(this);

		this.incrementChangeCount();
		super.groups[inputIndex]			= groupAddress;
		CBusApplication lightingApp;
		// Handlers come only from the lighting application at the unit's first application
		// address; otherwise the slot is left empty.
		if ((lightingApp = this.network.getApplication(this.applications[0], true)) instanceof CBusLightingApplication) {
			this.groupHandlers[inputIndex]	= ((CBusLightingApplication)lightingApp)
												.getGroup(groupAddress);
		} else {
			this.groupHandlers[inputIndex]	= null;
		}

		if (this.groupHandlers[inputIndex] != null) {
			this.groupHandlers[inputIndex].onUnitAdded(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValid(AccessSession session) {
		boolean result = super.isValid(session);
		// When diagnostics are overridden, the overriding result is returned although the real
		// read still ran.
		if (this.diagnosticsOverridden)
			return this.overrideResult;
		else
			return result;
	}
	/**
	 * {@inheritDoc} Also compares the group addresses configured for the
	 * controller unit with those configured for the physical unit on the CBus
	 * network
	 */
	@Override
	public boolean readFromNetwork(AccessSession session) {
		boolean check = true;
		check &= this.readGroupAddresses(session);
		check &= this.refreshUnitKey(session);
		return check;
	}
	/**
	 * Validates the unit itself along with its group addresses and settings.
	 * Every check is run even when an earlier one fails.
	 */
	@Override
	public boolean validateAll(AccessSession session, int verifyMode) {
		boolean check = true;
		check &= this.refreshUnitKey(session);
		check &= this.checkNetworkLevel(session, verifyMode);
		check &= this.readGroupAddresses(session);
		check &= this.checkArea(session, verifyMode);
		return check & this.checkVersion(session, verifyMode);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean verifyExtra(AccessSession session) { return true; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onDeviceEvent(int groupAddress, int eventCode, int sourceAddress, CommandResult response) {
		// An event on the area address is forwarded to every bound group except one whose address
		// equals the area.
		if (groupAddress == areaId) {
			for (int i = 0; i < groupCount; i++) {
				// pass the event on to every bound group other than the one addressed
				if (this.groupHandlers[i] != null
					&&
					this.groupHandlers[i].getIndex() != groupAddress) {
					this.groupHandlers[i].updateLevel(eventCode, this.unitAddress, sourceAddress);
				}
			}
			return;
		}
		// Other events go to every input configured for that group address, which may be several.
		for (int gInx = 0; gInx < groupCount; gInx++) {
			if (super.groups[gInx] == groupAddress)
				this.groupSlots[gInx]
					  .setValue(eventCode, sourceAddress);
		}
	}

	/**
	 * Frees group handlers and clears the group address list
	 */
	@Override
	public final void onRemoved() {
		for (int i = 0; i < groupCount; i++) {
			// 255 marks an unassigned group address
			super.groups[i] = 255;

			if (this.groupHandlers[i] != null) {
				this.groupHandlers[i].onUnitRemoved(this);
				this.groupHandlers[i] = null;
			}
		}
	}
	/**
	 * Returns a comma seperated list of groups associated by this object
	 *
	 * @return A comma seperated list of numerical group addresses associated
	 *         with this IO unit object
	 */
	@Override
	public final String getGroupList() {
		String result	= "";
		for (int i	= 0; i < groupCount; i++) {
			// Only inputs with a bound handler are listed; unbound addresses are omitted.
			if (this.groupHandlers[i] != null)
				result += Integer.toString(this.groupHandlers[i].getIndex()) + ",";
		}
		// Strips the trailing comma; an empty result is returned unchanged.
		if (result.length() > 1)
			return result.substring(0, result.length() - 1);
		else
			return result;
	}

	/**
	 * Area accepts values from 0 up to Integer.MAX_VALUE.
	 */
	IntegerSetting areaSetting = new IntegerSetting("Area", "The area address for this unit", 2,
												8, new AttributeGetter() {
		@Override
		public String get() { return Integer.toString(CBus2IOUnit.this.areaId); }
	}, 0, 0, Integer.MAX_VALUE);
	ConfigProperty groupsProperty;
}
