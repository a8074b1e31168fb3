/*
 * Models a C-Bus unit whose identity, health and configuration come from a 12-value diagnostic
 * summary and a few register reads over an AccessSession. parseDiagnosticSummary decodes that
 * summary into private fields such as the serial halves, voltage, checksum and flags. It also
 * spots a serial change and resyncs the unit when one appears. The exposed properties read those
 * fields only when refreshed. syncUnit drives the usual cycle: summary first, then applications,
 * network level and version, then the state moves through 2 to 3 or 4. Field setters bump the
 * change count only when a value really differs.
 */
package com.brinono.cgate.cbus.dev;

import java.util.Arrays;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterOperationFailedException;

import unnamed.AccessSession;
import unnamed.BooleanConfigProperty;
import unnamed.CBusCommandRequest;
import unnamed.UnitParamWriteCommand;
import unnamed.CBusStatusCommand;
import unnamed.ConfigProperty;
import unnamed.EventLogger;
import unnamed.ExposedCommandHandler;
import unnamed.IntegerSetting;
import unnamed.UnitMemory;

public class CBus3Unit extends CBusUnit
{
	/**
	 * Raw voltage byte from summary index 9; formatVoltage turns it into volts.
	 */
	private int voltageRaw = 0;
	private String label;
	private boolean flagUnused;
	/**
	 * serialHigh carries the top 20 bits of the unit serial and serialLow the bottom 12; both zero
	 * means no serial has been seen yet.
	 */
	private Long serialHigh = 0L;
	private Long serialLow = 0L;
	/**
	 * Set by loadSerial so that the next readSerialText returns the loaded serial once without
	 * reading the network.
	 */
	private boolean serialPending = false;
	private long configChecksum = 0;
	private int statusFlags = 0;
	/**
	 * Written both by parseDiagnosticSummary (summary index 2) and by readDiagnosticFlags (status
	 * query); the SummaryFlags, GeneratingClock, ClockGenActive and BurdenActive properties and
	 * hasBurden/isGeneratingClock all derive from it.
	 */
	int diagnosticFlags = 0;
	
	private int pendingAddress;
	private boolean pendingFlagA;
	private boolean pendingFlagB;
	private int pendingCount;

	ConfigProperty netVoltage = new ConfigProperty("NetVoltage",
			"The voltage of the C-Bus network at this unit",
			3, 8,
			new ExposedCommandHandler() {
				@Override
				public final void refresh() {
					// Computed at refresh time, so the property shows the voltage from the most
					// recent summary parse.
					netVoltage.value = formatVoltage();
				}
			}, "");
	ConfigProperty serialProp;
	ConfigProperty serialNumberProp;
	private BooleanConfigProperty learnActive;
	IntegerSetting summaryFlagsProp;
	BooleanConfigProperty generatingClock;
	BooleanConfigProperty clockGenActive;
	BooleanConfigProperty burdenActive;

	public CBus3Unit(CBusNetwork net, int address, String addrStr, String type, int typeCode, int major, int minor) {
		super(net, address, addrStr, type, typeCode, major, minor);
		// Every slot starts at 255, so readApplications counts any other value it first reads in a
		// slot as a change.
		applications = new int[] {255, 255, 255, 255};
		
		attributes.add(netVoltage);
		
		serialProp = new ConfigProperty("Serial",
				"The serial number of this unit",
				3, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						String s = formatSerial();
						serialProp.value = s;
					}
				}, "");
		attributes.add(serialProp);

		serialNumberProp = new ConfigProperty("SerialNumber",
				"The serial number of this unit",
				3, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						serialNumberProp.value = formatSerial();
					}
				}, "");
		attributes.add(serialNumberProp);
		
		learnActive = new BooleanConfigProperty("LearnActive",
				"Flag indicating that learn mode is active for this unit.",
				2, 8, null, false);
		attributes.add(learnActive);
		
		summaryFlagsProp = new IntegerSetting("SummaryFlags",
				"Unit summary flags",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						summaryFlagsProp.value = diagnosticFlags;
					}
				}, 0, 0, Integer.MAX_VALUE);
		attributes.add(summaryFlagsProp);
		
		generatingClock = new BooleanConfigProperty("GeneratingClock",
				"Flag indicating that the unit is generating a C-Bus clock.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						generatingClock.value = (diagnosticFlags & 1) > 0;
					}
				}, false);
		attributes.add(generatingClock);
		
		clockGenActive = new BooleanConfigProperty("ClockGenActive",
				"Flag indicating that the unit Clock Generation is Active.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						clockGenActive.value = (diagnosticFlags & 2) > 0;
					}
				}, false);
		attributes.add(clockGenActive);
		
		burdenActive = new BooleanConfigProperty("BurdenActive",
				"Flag indicating that the unit has an active network burden.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						burdenActive.value = (diagnosticFlags & 0x80) > 0;
					}
				}, false);
		attributes.add(burdenActive);
		
		// setConfigChecksum(0) matches the field's initial 0, so it returns false and adds no
		// change count.
		this.setState(1);
		
		setConfigChecksum(0);
	}
	
	public CBus3Unit(int mySerial, CBusNetwork net)
	{
		super(mySerial, net);
		// Same setup as the address-based constructor, minus the setConfigChecksum call.
		applications = new int[] {255, 255, 255, 255};
		
		attributes.add(netVoltage);
		
		serialProp = new ConfigProperty("Serial",
				"The serial number of this unit",
				3, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						String s = formatSerial();
						serialProp.value = s;
					}
				}, "");
		attributes.add(serialProp);

		serialNumberProp = new ConfigProperty("SerialNumber",
				"The serial number of this unit",
				3, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						serialNumberProp.value = formatSerial();
					}
				}, "");
		attributes.add(serialNumberProp);
		
		learnActive = new BooleanConfigProperty("LearnActive",
				"Flag indicating that learn mode is active for this unit.",
				2, 8, null, false);
		attributes.add(learnActive);
		
		summaryFlagsProp = new IntegerSetting("SummaryFlags",
				"Unit summary flags",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						summaryFlagsProp.value = diagnosticFlags;
					}
				}, 0, 0, Integer.MAX_VALUE);
		attributes.add(summaryFlagsProp);
		
		generatingClock = new BooleanConfigProperty("GeneratingClock",
				"Flag indicating that the unit is generating a C-Bus clock.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						generatingClock.value = (diagnosticFlags & 1) > 0;
					}
				}, false);
		attributes.add(generatingClock);
		
		clockGenActive = new BooleanConfigProperty("ClockGenActive",
				"Flag indicating that the unit Clock Generation is Active.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						clockGenActive.value = (diagnosticFlags & 2) > 0;
					}
				}, false);
		attributes.add(clockGenActive);
		
		burdenActive = new BooleanConfigProperty("BurdenActive",
				"Flag indicating that the unit has an active network burden.",
				2, 8,
				new ExposedCommandHandler() {
					@Override
					public final void refresh() {
						burdenActive.value = (diagnosticFlags & 0x80) > 0;
					}
				}, false);
		attributes.add(burdenActive);
		
		this.setState(1);
	}
	
	@Override
	public final boolean readApplications(AccessSession c)
	{
		// Four application registers starting at register 48; a failed read leaves the cached
		// applications untouched.
		int[] n2 = readRegisters(c, 48, 4);
		if (n2 == null) {
			return false;
		}
		
		for (int i = 0; i < n2.length; i++) {
			// Only slots that differ are registered with the network and counted, so rereading
			// unchanged registers raises no config change.
			if (applications[i] != n2[i]) {
				network.addApplication(n2[i]);
				incrementChangeCount();
				configChanged = true;
				applications[i] = n2[i];
			}
		}
		
		String s = "applications:" + Integer.toString(applications[0])
			+ "," + Integer.toString(applications[1])
			+ "," + Integer.toString(applications[2])
			+ "," + Integer.toString(applications[3]);
		SysEvent.log(8, 736, signature, s);
		
		return true;
	}

	private static int noValue()
	{
		return 0;
	}

	/**
	 * Because each step uses &= on a call rather than &&, every read still runs after an earlier
	 * one fails; only the combined result shows the failure.
	 */
	@Override
	public boolean syncUnit(AccessSession c, int net) {
		boolean success = true;
		/**
		 * Update state.
		 */
		resetChangeFlags();
		success &= parseDiagnosticSummary(c);
		// A serial mismatch that resyncUnit could not settle sets notResponding, and the sync
		// stops before any state change.
		if (notResponding) {
			return unitReplaced;
		}

		// State 2 (sync) covers the device read. State 3 (ok) is recorded only for full success
		// with isComplete, and state 4 (error) otherwise.
		setState(2);
		success &= validateAll(c, net);
		if (isState(2)
			|| isState(3)
			|| isState(4)) {
			flushChanges();
		}
		// State 3 needs both a fully successful read and an enabled unit; a disabled unit that
		// read fine still ends in state 4.
		if (success && isEnabled()) {
			setState(3);
		} else {
			setState(4);
		}

		return success;
	}

	@Override
	public boolean validateAll(AccessSession c, int net) {
		boolean success = true;
		/**
		 * Update state from device.
		 */
		success &= readApplications(c);
		success &= checkNetworkLevel(c, net);
		success &= checkVersion(c, net);

		return success;
	}
	
	@Override
	public boolean isValid(AccessSession m)
	{
		boolean success = true;
		/**
		 * Read the diagnostic flags and the diagnostic summary.
		 */
		success &= readDiagnosticFlags(m);
		success &= parseDiagnosticSummary(m);

		return success;
	}

	@Override
	public boolean readFromNetwork(AccessSession c) {
		// Only the application registers are read here; the summary, level and version checks
		// belong to syncUnit.
		return true && readApplications(c);
	}
	
	@Override
	public final String readSerialText(AccessSession c)
	{
		// The flag is cleared on first use, so a serial from loadSerial is returned once; later
		// calls reread the summary.
		if (serialPending) {
			serialPending = false;
			return getSerialNumber();
		} else {
			if (parseDiagnosticSummary(c)) {
				return getSerialNumber();
			}
		}
		
		return null;
	}
	
	private boolean parseDiagnosticSummary(AccessSession c)
	{
		// A valid summary has exactly 12 values; a null or other-length reply is logged with the
		// unit address and rejected before any field changes.
		int[] n = readCachedRegisters(c, 4);
		if (n == null) {			
			String s = "Bad extendo-diagnostic summary (null)"
					+ " for unit: " + Integer.toString(unitAddress);
			SysEvent.log(8, 785, signature, s);
			
			return false;
		} else if (n.length != 12) {
			String str = "";
			str += Arrays.toString(n);
			
			String s = "Bad extendo-diagnostic summary ("
					+ str + ") for unit: " + Integer.toString(unitAddress);
			SysEvent.log(8, 785, signature, s);
			
			return false;
		}
		
		/**
		 * Parse the response and set appropriate values
		 * for the local properties.
		 */
		diagnosticFlags = n[2];

		// Summary indexes 3 and 4 form a big-endian 16-bit checksum, e.g. 0x01 and 0x02 give 258.
		int nChecksum = (n[3] << 8) + n[4];
		if (configChecksum != nChecksum) {
			incrementChangeCount();
			configChecksum = nChecksum;
		}

		//serial number
		long n1 = ((n[5] << 8) + n[6]) << 4;		
		n1 += (n[7] & 0xF0) / 0x10;
		
		long n2 = ((n[7] & 0x0F) << 8) + n[8];
		
		//if its the first time, assume its ok
		if (serialLow == 0 && serialHigh == 0) {
			setSerialHigh(n1);
			setSerialLow(n2);
		} else if (serialHigh == n1 && serialLow == n2) {
			setSerialHigh(n1);
			setSerialLow(n2);
		} else {
			if (!resyncUnit(c)) {
				notResponding = true;
				return false;
			}
			
			setSerialHigh(n1);
			setSerialLow(n2);
			
			String s = "Unit replaced: new serial=" + formatSerial();
			SysEvent.log(5, 839, signature, s);
		}
		
		// These assignments run only on the accept paths, so a rejected summary leaves the voltage
		// and flags as they were.
		voltageRaw = n[9];
		statusFlags = n[10];
		super.unitFlags = n[11];
		// Bit 0x80 of the status byte drives LearnActive, which has no refresh handler and is only
		// updated here.
		learnActive.value = (statusFlags & 0x80) != 0;
		
		notResponding = false;

		return true;
	}

	boolean readDiagnosticFlags(AccessSession c)
	{
		CBusStatusCommand status_command = new CBusStatusCommand();
		// Only the first value of the status reply is kept; an empty or null reply returns false
		// and keeps the old flags.
		int[] response = status_command.queryInts16(c, network, unitAddress);
		if (response == null) {
			return false;
		}
		if (response.length <= 0) {
			return false;
		}
		diagnosticFlags = response[0];
		return true;
	}

	/**
	 * Returns true only when the value changed, and counts that one change; an equal value is a
	 * no-op.
	 */
	private boolean setConfigChecksum(int nChecksum)
	{
		if (configChecksum != nChecksum) {
			incrementChangeCount();
			configChecksum = nChecksum;
			return true;
		}

		return false;
	}

	private boolean setSerialHigh(long nNew)
	{
		if (serialHigh != nNew) {
			incrementChangeCount();
			serialHigh = nNew;
			return true;
		}

		return false;
	}

	private boolean setSerialLow(long nNew)
	{
		if (serialLow != nNew) {
			incrementChangeCount();
			serialLow = nNew;
			return true;
		}

		return false;
	}

	private String formatVoltage()
	{
		// Volts = raw × 0.15904 + 0.5, and the extra 0.05 followed by truncation rounds to one
		// decimal. For example raw 100 gives 16.404 + 0.05 = 16.454, then 164 tenths, shown as
		// "16.4".
		double x = 0.15904;
		double offset = 0.5;
		double n2 = (double)voltageRaw;
		double n1 = n2 * x + offset;
		n1 += 0.05; //round to the nearest tenth
		
		double n3 = n1 * 10;
		
		int ind = new Double(n3).intValue();
		int val = ind / 10;
		ind = ind % 10;
		String s = Integer.toString(val) + "." + Integer.toString(ind);

		return s;
	}
	
	@Override
	public final String getVoltage()
	{
		return formatVoltage();
	}

	@Override
	public final String getSerialNumber()
	{
		// Dotted decimal of the two halves, e.g. "74565.1656" for serial 0x12345678.
		String s = Long.toString(serialHigh) + "." + Long.toString(serialLow);
		return s;
	}
	
	private String formatSerial()
	{
		String s = Long.toString(serialHigh) + "." + Long.toString(serialLow);
		return s;
	}

	/**
	 * Convert to the 4 byte C-Bus unit representation, serial number and all.
	 * Low byte first.
	 */
	public final byte[] toSerialBytes()
	{
		// Rejoins the halves as (high << 12) | low 12 bits; for 0x12345 and 0x678 that is
		// 0x12345678, emitted as 0x78,0x56,0x34,0x12.
		Long nSerial = ((serialHigh << 12) | (serialLow & 4095));
		byte[] bSerial = new byte[4];
		bSerial[0] = (byte)(nSerial & 0xFF);
		bSerial[1] = (byte)((nSerial >> 8) & 0xFF);
		bSerial[2] = (byte)((nSerial >> 16) & 0xFF);
		bSerial[3] = (byte)((nSerial >> 24) & 0xFF);

		return bSerial;
	}
	
	@Override
	public final boolean hasBurden()
	{
		// Bit 0x80, the same bit the BurdenActive property reports.
		if ((diagnosticFlags & 0x80) > 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public final boolean isGeneratingClock()
	{
		// Bit 0x01, the same bit the GeneratingClock property reports.
		if ((diagnosticFlags & 1) > 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public final void clearSerial()
	{
		// Resetting both halves to zero makes the next summary parse accept whatever serial it
		// reads, without a resync.
		serialHigh = 0L;
		serialLow = 0L;
		serialPending = false;
	}

	@Override
	public final void loadSerial(int[] softRevReport)
	{
		// A report shorter than 4 values is ignored and leaves the current serial and pending flag
		// unchanged.
		if (softRevReport == null || softRevReport.length < 4) {
			return;
		}

		// Uses the same bit layout as summary indexes 5 to 8, applied to report indexes 0 to 3.
		serialHigh = (long)((softRevReport[0] << 8) + softRevReport[1]);
		serialHigh = serialHigh << 4;
		serialHigh += (softRevReport[2] & 0xF0) / 0x10;
		serialLow = (long)((softRevReport[2] & 0xF) << 8) + softRevReport[3];
		serialPending = true;
	}
	
	/**
	 * Build a string from character codes, stopping at the first zero.
	 */
	private static String charsToString(int[] characters)
	{
		String message = "";
		int ch = 1;
		for (int i = 0; i < characters.length && ch != 0; i++) {
			ch = characters[i];
			if (ch != 0) {
				message += (char)ch;
			}
		}
	
		return message;
	}

	@Override
	public final int[] readRegisterBlock(AccessSession c, int nAppAddress, int nNumParams, boolean useMemory)
	{
		// Splits the read into requests of at most 12 registers. For example 30 registers from
		// address 0 become reads of 12 at 0, 12 at 12 and 6 at 24. A count of 0 sends nothing and
		// returns an empty array.
		final int nRequestLength = 0x0c;
		int[] parameters = new int[nNumParams];

		int nParamsRequested;
		int nRequestStart = nAppAddress;
		int nAns = 0;
		// request at most 12 parameters at a time
		for (int nRemaining = nNumParams; nRemaining > 0; nRemaining -= nParamsRequested) {
			nParamsRequested = nRemaining;
			if (nRemaining > nRequestLength) {
				nParamsRequested = nRequestLength;
			}

			int[] result;
			// Both branches send the same range request; the memory branch also registers the
			// session through setListener.
			if (useMemory) {
				CBusCommandRequest p = new CBusCommandRequest();
				p.listener = c;
				p.setNetwork(network);
				p.setRange(unitAddress, nRequestStart, nParamsRequested);
				p.setListener(c);
				try {
					p.send();
				} catch (CBusCommandException ex) {
					// Any failed chunk, whether an exception, no completion, no registers or a
					// wrong count, discards all chunks already read and returns null.
					return null;
				}
				if (!p.isComplete()) {
					return null;
				}

				result = p.getRegisters(nRequestStart, nParamsRequested);
				if (result == null) {
					return null;
				}
				if (result.length != nParamsRequested) {
					return null;
				}
			} else {
				CBusCommandRequest req = new CBusCommandRequest();
				req.listener = c;
				req.setNetwork(network);
				req.setRange(unitAddress, nRequestStart, nParamsRequested);
				try {
					req.send();
				} catch (CBusCommandException ex) {
					return null;
				}
				if (!req.isComplete()) {
					return null;
				}

				result = req.getRegisters(nRequestStart, nParamsRequested);
				if (result == null) {
					return null;
				}
				if (result.length != nParamsRequested) {
					return null;
				}
			}

			for (int i = 0; i < nParamsRequested; i++) {
				parameters[nAns + i] = result[i];
			}
			nRequestStart += nParamsRequested;
			nAns += nParamsRequested;
		}

		return parameters;
	}

	@Override
	public final void changeAddress(AccessSession c, int nNewAddress)
		throws ParameterOperationFailedException
	{
		// Asking for the current address does nothing. A network refusal throws before any local
		// state changes.
		if (unitAddress != nNewAddress) {
			/**
			 * First assign the new address on the network, then renumber C-Gate.
			 */
			boolean assigned = network.changeUnitAddress(c, unitAddress, nNewAddress, true, true);
			if (assigned) {
				unitAddress = nNewAddress;

				// The signature is logged before and after renaming, so both the old and the new
				// name appear in the log.
				EventLogger.logSignature(signature);
				
				signature.setName(unitAddress, network, true);

				EventLogger.logSignature(signature);
				
				return;
			} else {
				throw new ParameterOperationFailedException("Address change failed");
			}
		}
	}

	public final boolean updateConfigVersion(AccessSession c)
	{
		// versionString must have exactly three dotted parts; only the first two are used.
		String[] versionComponents = versionString.split("\\.");
		if (versionComponents == null || versionComponents.length != 3) {
			return false;
		}
		int nNewHighVersion = Integer.parseInt(versionComponents[0]);
		int nNewSubVersion = Integer.parseInt(versionComponents[1]);
		
		// Only major versions 0 and 1 are kept in the unit; any other major returns true with no
		// read or write.
		if (nNewHighVersion != 0 && nNewHighVersion != 1) {
			return true;
		}
		
		/**
		 * Check to see if the version differs.
		 */
		int[] params = readRegisterBlock(c, 0, 2, true);
		if (params == null || params.length != 2) {
			return true;
		}
		int nCurrentParameter = params[0];
		
		// A write happens only when the stored value is 0 or 1 and differs from the new major. For
		// example version "1.4.2" with stored 0 writes {1, 4} to registers 0 and 1. A stored value
		// outside 0 and 1 is left alone.
		if (nCurrentParameter == 1 && nNewHighVersion != 1
				|| nCurrentParameter == 0 && nNewHighVersion != 0) {
			UnitParamWriteCommand storeAck = new UnitParamWriteCommand();
			storeAck.listener = c;
			storeAck.setNetwork(network);

			/**
			 * Store the new version in the unit.
			 */
			int[] parametersData = new int[] {nNewHighVersion, nNewSubVersion};
			storeAck.setParameter(unitAddress, 0, 0, parametersData, 2);
			storeAck.setListener(c);
			
			try {
				storeAck.send();
			} catch (CBusCommandException ex) {
				SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, signature, ex.getMessage());
				return false;
			}
			
			if (!storeAck.isComplete()) {
				SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, signature,
						"No response when updating Config Version.");
				return false;
			}
			if (storeAck.isNegativeAck()) {
				SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, signature,
						"Got negative acknowledgement when updating Config Version.");
				return false;
			}

			// The written parameters are followed by an NVM save; a failed save returns false even
			// though the write itself was acknowledged.
			try {
				UnitMemory.saveUnitNvm(this, c);
			} catch (CBusCommandException ex) {
				SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, signature, ex.getMessage());
				return false;
			}
		}
		
		return true;
	}

	public final void storeParameter(AccessSession c, int nAddress, int nValue)
			throws CBusNetworkException
	{
		// Access is checked before any traffic, so a refused unit gets neither the read nor the
		// write.
		network.checkUnitAccess(c, unitAddress);
		/**
		 * Read the current value of the parameter first.
		 */
		CBusCommandRequest proc = new CBusCommandRequest();
		proc.listener = c;
		proc.setNetwork(network);
		proc.setRange(unitAddress, nAddress, 1);
		proc.setListener(c);

		try {
			proc.send();
		} catch (CBusCommandException ex) {
			throw new CBusNetworkException("Failed recalling PCI param");
		}

		int[] saved = proc.getRegisters(nAddress, 1);
		if (saved == null || saved.length != 1) {
			throw new CBusNetworkException("Failed recalling PCI param (no response)");
		}
		// An equal stored value skips the write, so repeated stores of the same value cost only
		// one read each.
		if (saved[0] != nValue) {
			UnitParamWriteCommand storeAck = new UnitParamWriteCommand();
			storeAck.listener = c;
			storeAck.setNetwork(network);
			storeAck.setParameter(unitAddress, nAddress, 151, nValue);
			storeAck.setListener(c);
			
			try {
				storeAck.send();
			} catch (CBusCommandException ex) {
				throw new CBusNetworkException("Failed storing PCI param");
			}
			
			if (!storeAck.isComplete()) {
				throw new CBusNetworkException("Failed storing PCI param (no response)");
			} else if (storeAck.isNegativeAck()) {
				throw new CBusNetworkException("Failed storing PCI param (negative acknowledge)");
			}
		}
	}
}
