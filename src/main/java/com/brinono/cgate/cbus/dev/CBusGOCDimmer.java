/*
 * A dimmer unit that adds three dimmer control processor strings (manufacturer, type and version),
 * read from cached registers 0x12 to 0x14, and adds its own validation. validateAll runs a fixed
 * sequence of reads and checks and combines their results without stopping on failure.
 * validateExtra refreshes terminal levels from register 0x32, and verifyExtra pushes group values
 * from the register block at 0x1d into the group slots and handlers. Changes to the strings and to
 * terminal levels each increment the unit's change count. A public lock object is handed out for
 * callers to synchronize on.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.ByteStringUtil;
import unnamed.ConfigProperty;

public class CBusGOCDimmer extends CBusDinProDimmerUnit {
	String manufacturer = "Unknown";
	String dcpType = "Unknown";
	String dcpVersion = "Unknown";

	ConfigProperty manufacturerSetting = new ConfigProperty("DCPManufacturer",
			"Dimmer Control Processor Manufacturer", 2, 8,
			new ByteArrayValueHandler() {
				public boolean setValue(Object nv) {
					boolean ok = super
							.setValue(null);
					return ok;
				}
			}, "Unknown");
	ConfigProperty typeSetting = new ConfigProperty("DCPType",
			"Dimmer Control Processor Type", 2, 8, new ByteArrayValueHandler() {
				public boolean setValue(Object nv) {
					boolean ok = super
							.setValue(null);
					return ok;
				}
			}, "Unknown");
	ConfigProperty versionSetting = new ConfigProperty("DCPVersion",
			"Dimmer Control Processor Version", 2, 8,
			new ByteArrayValueHandler() {
				public boolean setValue(Object nv) {
					boolean ok = super
							.setValue(null);
					return ok;
				}
			}, "Unknown");

	public CBusGOCDimmer(CBusNetwork parent, int unitAddress,
			String nodeClassAccessor, String description, int fmtVersion,
			int instanceMode, int maxGroups) {
		super(parent, unitAddress, nodeClassAccessor, description, fmtVersion,
				instanceMode, maxGroups);
		attributes.add(manufacturerSetting);
		attributes.add(typeSetting);
		attributes.add(versionSetting);
	}

	public CBusGOCDimmer(int unitAddress, CBusNetwork n, int localIndex,
			String className) {
		super(unitAddress, n, localIndex, className);
		attributes.add(manufacturerSetting);
		attributes.add(typeSetting);
		attributes.add(versionSetting);
	}

	@Override
	protected final boolean supportsDimming() {
		return true;
	}

	@Override
	protected final boolean usesCurrentSense() {
		return false;
	}

	public boolean isHalogenCapable() {
		return false;
	}

	@Override
	public final boolean validateAll(AccessSession as, int allFlag) {
		boolean ok = true;
		ok &= refreshUnitKey(as);
		ok &= checkNetworkLevel(as, allFlag);
		ok &= readArea(as);
		ok &= checkDelayed(as, allFlag);
		ok &= readUnitFlags(as);
		ok &= validateExtra(as);
		ok &= readLogicAssignments(as);
		ok &= readVersionInfo(as);
		ok &= readSettingsIfDue(as, allFlag);
		ok &= readOutputLevelsIfDue(as, allFlag);
		ok &= checkVersion(as, allFlag);

		return ok;
	}

	@Override
	final boolean validateExtra(AccessSession as) {
		int[] fpLevels;
		int numChannels = this.terminalCount > 12 ? 12 : this.terminalCount;

		fpLevels = mapTerminalValues(readBytes(as, 0x32, numChannels));
		if (fpLevels == null) {
			return false;
		}
		if (fpLevels.length != numChannels) {
			return false;
		}
		for (int i = 0; i < numChannels; i++) {
			if (((CBusDinProTerminal) terminals[i]).setLevelInternal(fpLevels[i]
					& 0x81)) {
				incrementChangeCount();
			}
		}
		return true;
	}

	@Override
	public final boolean verifyExtra(AccessSession as) {
		int[] groupValues = readRegisterBlock(as, 0x1d, this.groupCount, false); // 29
		if (groupValues == null) {
			SysEvent.log(8, 783, this.network.signature,
					"Group Value count does not match for unit:"
							+ Integer.toString(this.unitAddress));
			return false;
		}
		if (groupValues.length != this.groupCount) {
			SysEvent.log(8, 783, this.network.signature,
					"Group Value count does not match for unit:"
							+ Integer.toString(this.unitAddress));
			return false;
		}
		for (int i = 0; i < this.groupCount; i++) {
			this.groupSlots[i].setValue(groupValues[i]);
			if (this.groupHandlers[i] != null) {
				this.groupHandlers[i].updateLevel(groupValues[i], this.unitAddress, 0);
			}
		}
		return true;
	}

	/**
	 * Each string comes from the first 6 values of its cached register, and a null conversion
	 * becomes "Unknown". The method always returns true.
	 */
	boolean readVersionInfo(AccessSession as) {
		int[] chars;
		String temp;

		chars = readCachedRegisters(as, 0x12);
		temp = ByteStringUtil.intsToString(chars, 0, 6);
		if (temp == null) {
			temp = "Unknown";
		}
		this.manufacturer = this.updateIfChanged(this.manufacturer, temp);

		chars = readCachedRegisters(as, 0x13);
		temp = ByteStringUtil.intsToString(chars, 0, 6);
		if (temp == null) {
			temp = "Unknown";
		}
		this.dcpType = this.updateIfChanged(this.dcpType, temp);

		chars = readCachedRegisters(as, 0x14);
		temp = ByteStringUtil.intsToString(chars, 0, 6);
		if (temp == null) {
			temp = "Unknown";
		}
		this.dcpVersion = this.updateIfChanged(this.dcpVersion, temp);

		return true;
	}

	/**
	 * Returns newOne and increments the change count when it differs from old; returns old
	 * unchanged when they are equal. For example, old "Unknown" and new "ABC" give "ABC" and one
	 * change.
	 */
	private String updateIfChanged(String old, String newOne) {
		if (old != null) {
			if (!old.equals(newOne)) {
				old = newOne;
				incrementChangeCount();
			}
		} else if (newOne != null) {
			old = newOne;
			incrementChangeCount();
		}
		return old;
	}

	/**
	 * Shared monitor object handed out by getLock.
	 */
	public Object lock = new Object();

	public final Object getLock() {
		return lock;
	}

	private void setLock(Object newLock) {
		lock = newLock;
	}
}
