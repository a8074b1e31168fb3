/*
 * Extends the GOC dimmer with a per-terminal channel mode, control mode and error state, plus a
 * set of input flags, all read from status codes 26 to 29 on the unit. Each status reply is a
 * packed byte array. unpackBits or unpackNibbles expands it, starting from the last byte, into one
 * entry per terminal index, and each entry is pushed into the matching CBusGOC2Terminal. The input
 * flags are ints where -1 means not yet known. They are set either from the relay-flag reply or
 * through five boolean properties whose handlers write 0 or 1. A ClearLog function is exposed that
 * writes a fixed two-value block to the unit.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.BooleanConfigProperty;
import unnamed.CBusStatusCommand;
import unnamed.ClockFixListener;
import unnamed.ExposedFunction;
import unnamed.WriteGocCommand;

public class CBusGOC2Dimmer extends CBusGOCDimmer {
	/**
	 * Input states are -1 until first set, then 0 or 1. Relay flag bits 0 to 3 feed input1 to
	 * input4 and bit 15 feeds input16. The property handlers below map the panic 1 to 3 inputs,
	 * halogen cleanup and backup gen onto the same fields.
	 */
	protected int input1Active = -1;
	protected int input2Active = -1;
	protected int input3Active = -1;
	protected int input4Active = -1;
	protected int input16Active = -1;

	BooleanConfigProperty backupGenActive = new BooleanConfigProperty(
			"DCPBackupGenActive",
			"Flag indicating that the Backup Gen/Load Shed input is active.", 2,
			8, new BooleanValueHandler() {
				public boolean setValue(Object newValue) {
					boolean result = super.setValue(newValue);
					// The int flag follows the property's resulting value, whatever the base
					// handler returned.
					if (value) {
						input16Active = 1;
					} else {
						input16Active = 0;
					}
					return result;
				}
			}, false);
	BooleanConfigProperty panic1Active = new BooleanConfigProperty(
			"DCPPanic1InputActive",
			"Flag indicating that the Panic 1 input is active.", 2, 8,
			new BooleanValueHandler() {
				public boolean setValue(Object newValue) {
					boolean result = super.setValue(newValue);
					if (value) {
						input1Active = 1;
					} else {
						input1Active = 0;
					}
					return result;
				}
			}, false);
	BooleanConfigProperty panic2Active = new BooleanConfigProperty(
			"DCPPanic2InputActive",
			"Flag indicating that the Panic 2 input is active.", 2, 8,
			new BooleanValueHandler() {
				public boolean setValue(Object newValue) {
					boolean result = super.setValue(newValue);
					if (value) {
						input2Active = 1;
					} else {
						input2Active = 0;
					}
					return result;
				}
			}, false);
	BooleanConfigProperty panic3Active = new BooleanConfigProperty(
			"DCPPanic3InputActive",
			"Flag indicating that the Panic 3 input is active.", 2, 8,
			new BooleanValueHandler() {
				public boolean setValue(Object newValue) {
					boolean result = super.setValue(newValue);
					if (value) {
						input3Active = 1;
					} else {
						input3Active = 0;
					}
					return result;
				}
			}, false);
	BooleanConfigProperty halogenCleanupActive = new BooleanConfigProperty(
			"DCPHalogenCleanupActive",
			"Flag indicating that the Halogen Lamp Cleanup Cycle is active.", 2,
			8, new BooleanValueHandler() {
				public boolean setValue(Object newValue) {
					boolean result = super.setValue(newValue);
					if (value) {
						input4Active = 1;
					} else {
						input4Active = 0;
					}
					return result;
				}
			}, false);

	private ExposedFunction clearLog;

	public static int getPPPageCountOverride() {
		return 0x82;
	}

	public CBusGOC2Dimmer(CBusNetwork parent, int unitAddress,
			String nodeClassAccessor, String description, int fmtVersion,
			int instanceMode, int maxGroups) {
		super(parent, unitAddress, nodeClassAccessor, description, fmtVersion,
				instanceMode, maxGroups);
		attributes.add(backupGenActive);
		attributes.add(panic1Active);
		attributes.add(panic2Active);
		attributes.add(panic3Active);
		attributes.add(halogenCleanupActive);

		clearLog = new ExposedFunction("ClearLog",
				"Clear the logging data in the unit.", 5,
				new ClearLogMethodExposer(this));
		methods.add(clearLog);
	}

	/**
	 * Registers the same five properties and the ClearLog function as the public constructor, for
	 * units built from a network index and a class name.
	 */
	private CBusGOC2Dimmer(int unitAddress, CBusNetwork n, int localIndex,
			String className) {
		super(unitAddress, n, localIndex, className);
		attributes.add(backupGenActive);
		attributes.add(panic1Active);
		attributes.add(panic2Active);
		attributes.add(panic3Active);
		attributes.add(halogenCleanupActive);

		clearLog = new ExposedFunction("ClearLog",
				"Clear the logging data in the unit.", 5,
				new ClearLogMethodExposer(this));
		methods.add(clearLog);
	}

	@Override
	public final boolean isHalogenCapable() {
		return true;
	}

	@Override
	synchronized void createTerminals(int termCount) {
		terminals = new CBusGOC2Terminal[16];
		if (termCount > 0 && termCount < 17) {
			this.terminalCount = termCount;
			for (int i = 0; i < this.terminalCount; i++) {
				if (terminals[i] == null) {
					terminals[i] = new CBusGOC2Terminal(this, i);
				}
			}
		}
	}

	@Override
	protected final boolean readGroupAddresses(AccessSession as) {
		boolean ok = true;
		ok &= readVersionInfo(as);
		return ok;
	}

	@Override
	protected final boolean readLogicAssignments(AccessSession as) {
		boolean ok = true;
		ok &= readOutputLevels(as);
		ok &= readChannelModes(as);
		ok &= readRelayFlags(as);
		ok &= readControlModes(as);
		ok &= readErrorStates(as);
		return ok;
	}

	/**
	 * Expands bytes to bits, eight per byte, taking the last byte first and each byte from its
	 * lowest bit. For {0x01, 0x80}: i=0 reads 0x80 and sets result[7]; i=1 reads 0x01 and sets
	 * result[8].
	 */
	private static boolean[] unpackBits(int[] fpLevels) {
		boolean[] result = new boolean[fpLevels.length << 3];
		for (int i = 0; i < fpLevels.length; i++) {
			int k = fpLevels[fpLevels.length - i - 1] & 0xFF;
			for (int j = 0; j < 8; j++) {
				if ((k & 0x1) == 1) {
					result[(i << 3) + j] = true;
				}
				k >>= 1;
			}
		}
		return result;
	}

	/**
	 * Expands each byte into two 4-bit values, last byte first and low nibble before high. For a
	 * last byte of 0x21, result[0] is 1 and result[1] is 2.
	 */
	private static int[] unpackNibbles(int[] fpLevels) {
		int[] result = new int[fpLevels.length << 1];
		for (int i = 0; i < fpLevels.length; i++) {
			int k = fpLevels[fpLevels.length - i - 1] & 0xFF;
			result[i << 1] = k & 0xF;
			result[(i << 1) + 1] = (k >> 4) & 0xF;
		}
		return result;
	}

	/**
	 * Status code 26 must return exactly 2 bytes, which give 16 mode bits. Bit i sets terminal i
	 * to C-Bus when true and DMX when false.
	 */
	private boolean readChannelModes(AccessSession as) {
		CBusStatusCommand cmd = new CBusStatusCommand();
		int[] response = cmd.queryIntsWithCode(as, this.network,
				this.unitAddress, 26);
		if (response == null || response.length != 2) {
			return false;
		}
		boolean[] output = unpackBits(response);
		for (int i = 0; i < this.terminalCount; i++) {
			CBusGOC2Terminal subunit = (CBusGOC2Terminal) terminals[i];
			subunit.setChannelModeValue(output[i]);
		}
		return true;
	}

	/**
	 * Status code 27 must return 2 bytes, of which only bits 0 to 3 and bit 15 are used. Bits 0 to
	 * 3 come from the low nibble of the second byte, and bit 15 is the top bit of the first byte.
	 */
	private boolean readRelayFlags(AccessSession as) {
		CBusStatusCommand cmd = new CBusStatusCommand();
		int[] response = cmd.queryIntsWithCode(as, this.network,
				this.unitAddress, 27);
		if (response == null || response.length != 2) {
			return false;
		}
		boolean[] output = unpackBits(response);
		input1Active = output[0] ? 1 : 0;
		input2Active = output[1] ? 1 : 0;
		input3Active = output[2] ? 1 : 0;
		input4Active = output[3] ? 1 : 0;
		input16Active = output[15] ? 1 : 0;
		return true;
	}

	/**
	 * Status code 28 must return 6 bytes, which give 12 nibbles. Nibble i becomes the control type
	 * of terminal i.
	 */
	private boolean readControlModes(AccessSession as) {
		CBusStatusCommand cmd = new CBusStatusCommand();
		int[] response = cmd.queryIntsWithCode(as, this.network,
				this.unitAddress, 28);
		if (response == null || response.length != 6) {
			return false;
		}
		int[] output = unpackNibbles(response);
		for (int i = 0; i < this.terminalCount; i++) {
			CBusGOC2Terminal subunit = (CBusGOC2Terminal) terminals[i];
			subunit.setControlType(output[i]);
		}
		return true;
	}

	/**
	 * Works like readControlModes on status code 29, but stores each nibble as the terminal's
	 * error code.
	 */
	private boolean readErrorStates(AccessSession as) {
		CBusStatusCommand cmd = new CBusStatusCommand();
		int[] response = cmd.queryIntsWithCode(as, this.network,
				this.unitAddress, 29);
		if (response == null || response.length != 6) {
			return false;
		}
		int[] output = unpackNibbles(response);
		for (int i = 0; i < this.terminalCount; i++) {
			CBusGOC2Terminal subunit = (CBusGOC2Terminal) terminals[i];
			subunit.setErrorCode(output[i]);
		}
		return true;
	}

	/**
	 * Entry point for the ClearLog function: resolves the session from the request and delegates
	 * to sendClearLog.
	 */
	private boolean handleClearLog(ClockFixListener cmdObject)
	{
		AccessSession as = contextFromRequest(cmdObject);
		return sendClearLog(as);
	}

	/**
	 * Sends a two-value block to the unit and expects a response. Any exception from send, not
	 * only command failures, yields false.
	 */
	final boolean sendClearLog(AccessSession as) {
		WriteGocCommand resp = new WriteGocCommand();
		resp.listener = as;
		resp.setNetwork(this.network);
		resp.setResponseExpected(true);
		int[] nd = { 0xde, 0xad };
		resp.setBlock(this.unitAddress, 65534, 67, nd, 2);
		try {
			resp.send();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
