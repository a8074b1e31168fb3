package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AttributeGetter;
import unnamed.AccessSession;
import unnamed.Application2;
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
		settings.add(this.areaSetting);
		this.groups = new ConfigProperty("Groups", "List of groups used by this unit", 2,
										8, new AttributeGetter() {
			@Override
			public String get() { return CBus2IOUnit.this.getGroupList(); }
		}, "");
		settings.add(this.groups);
	}
	public CBus2IOUnit(int unitAddress, CBusNetwork cNetwork) {
		super(unitAddress, cNetwork);
		settings.add(this.areaSetting);
		this.groups = new ConfigProperty("Groups", "List of groups used by this unit", 2,
										8, new AttributeGetter() {
			@Override
			public String get() { return CBus2IOUnit.this.getGroupList(); }
		}, "");
		settings.add(this.groups);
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
		int[] groupArray = this.readRegisters(acSess, 0x50, channelCount);
		if (groupArray == null) {
			SysEvent.log(8, 
				783, this.parentNetwork.networkId,
				"Group Address count does not match for unit:"
				+ Integer.toString(this.unitAddress));
			return false;
		} else {
			// A short read is rejected before any group is stored, so addresses are never partly
			// updated.
			if (groupArray.length != channelCount) {
				SysEvent.log(8, 
					783,
					this.parentNetwork.networkId,
					"Group Address count does not match for unit:"
						+ Integer.toString(this.unitAddress));
				return false;
			}
			// store the group address for each input
			for (int i = 0; i < channelCount; i++)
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
		if (this.groupAddresses[inputIndex] == groupAddress
			&&
			!forceGroupUpdate)
			return;
		// Remember whether any group address actually changed
		this.groupsChanged |= this.groupAddresses[inputIndex] != groupAddress;

		// The unit must leave its old group before rebinding, or the old handler keeps notifying
		// it.
		if (this.groupHandlers[inputIndex] != null)
			this.groupHandlers[inputIndex].removeUnit(this);

		this.markChanged();
		this.groupAddresses[inputIndex]			= groupAddress;
		Application2 lightingApp;
		// Handlers come only from the lighting application at the unit's first application
		// address; otherwise the previous handler stays in the slot.
		if ((lightingApp = this.parentNetwork.getApplication(this.applicationAddresses[0], true)) instanceof CBusLightingApplication) {
			this.groupHandlers[inputIndex]	= ((CBusLightingApplication)lightingApp)
												.getGroup(groupAddress);
		}

		if (this.groupHandlers[inputIndex] != null) {
			this.groupHandlers[inputIndex].addUnit(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean readDiagnostics(AccessSession session) {
		boolean result = super.readDiagnostics(session);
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
	public boolean verifyConnection(AccessSession session) {
		boolean check = true;
		check &= this.readGroupAddresses(session);
		check &= this.checkIdentity(session);
		return check;
	}
	/**
	 * Validates the unit itself along with its group addresses and settings.
	 * Every check is run even when an earlier one fails.
	 */
	@Override
	public boolean validateUnit(AccessSession session, int verifyMode) {
		boolean check = true;
		check &= this.checkIdentity(session);
		check &= this.checkConfiguration(session, verifyMode);
		check &= this.readGroupAddresses(session);
		check &= this.checkChannels(session, verifyMode);
		return check & this.checkSettings(session, verifyMode);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAllowed(AccessSession session) { return true; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void handleEvent(int groupAddress, int eventCode, int sourceAddress, CommandResult response) {
		// An event on the area address is forwarded to every bound group except one whose address
		// equals the area.
		if (groupAddress == area) {
			for (int i = 0; i < channelCount; i++) {
				// pass the event on to every bound group other than the one addressed
				if (this.groupHandlers[i] != null
					&&
					this.groupHandlers[i].getAddress() != groupAddress) {
					this.groupHandlers[i].notifyEvent(eventCode, this.unitAddress, sourceAddress);
				}
			}
			return;
		}
		// Other events go to every input configured for that group address, which may be several.
		for (int gInx = 0; gInx < channelCount; gInx++) {
			if (this.groupAddresses[gInx] == groupAddress)
				this.inputs[gInx]
					  .notifyEvent(eventCode, sourceAddress);
		}
	}

	/**
	 * Frees group handlers and clears the group address list
	 */
	@Override
	public final void clearGroups() {
		for (int i = 0; i < channelCount; i++) {
			// 255 marks an unassigned group address
			this.groupAddresses[i] = 255;

			if (this.groupHandlers[i] != null) {
				this.groupHandlers[i].removeUnit(this);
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
		for (int i	= 0; i < channelCount; i++) {
			// Only inputs with a bound handler are listed; unbound addresses are omitted.
			if (this.groupHandlers[i] != null)
				result += Integer.toString(this.groupHandlers[i].getAddress()) + ",";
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
		public String get() { return Integer.toString(CBus2IOUnit.this.area); }
	}, 0, 0, Integer.MAX_VALUE);
	ConfigProperty groups;
}
