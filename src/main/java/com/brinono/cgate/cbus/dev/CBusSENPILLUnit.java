/*
 * Models a sensor unit that reports one light level and an array of seven potentiometer levels,
 * both fetched by status queries during isValid. The LightLevel setting exposes the single level
 * as read. PotA and PotB expose the first two entries of the array, where -1 means the level is
 * unknown.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.CBusStatusCommand;
import unnamed.IntegerSetting;
import unnamed.IntegerSettingHandler;

public class CBusSENPILLUnit extends CBusNeoInputUnit {

	/**
	 * Starts with level 0 and every potentiometer entry at -1 before any query, then registers
	 * three read-only settings.
	 */
	public CBusSENPILLUnit(CBusNetwork net, int unitAddress, String productCode,
			String productDescription, int productId, int serialNumber,
			int firmwareVersion) {
		super(net, unitAddress, productCode, productDescription, productId,
				serialNumber, firmwareVersion);
		potLevel = 0;
		potLevels = (new int[] { -1, -1, -1, -1, -1, -1, -1 });
		lightLevelSetting = new IntegerSetting("LightLevel",
				"The light level from this sensor (lux)", 2, 8,
				new IntegerSettingHandler() {

			@Override
			public int getValue(AccessSession session) {
				return potLevel;
			}
		}, 0, 0, Integer.MAX_VALUE);
		attributes.add(lightLevelSetting);
		potASetting = new IntegerSetting("PotA",
				"The level set on Potentiometer A", 2, 8,
				new IntegerSettingHandler() {

			@Override
			public int getValue(AccessSession session) {
				return potLevels[0];
			}
		}, -1, -1, 255);
		attributes.add(potASetting);
		potBSetting = new IntegerSetting("PotB",
				"The level set on Potentiometer B", 2, 8,
				new IntegerSettingHandler() {

			@Override
			public int getValue(AccessSession session) {
				return potLevels[1];
			}
		}, -1, -1, 255);
		attributes.add(potBSetting);
	}

	/**
	 * Builds the same settings as the other constructor, for a unit known only by its address.
	 */
	public CBusSENPILLUnit(int address, CBusNetwork network) {
		super(address, network);
		potLevel = 0;
		potLevels = (new int[] { -1, -1, -1, -1, -1, -1, -1 });
		lightLevelSetting = new IntegerSetting("LightLevel",
				"The light level from this sensor (lux)", 2, 8,
				new IntegerSettingHandler() {
			@Override
			public int getValue(AccessSession session) {
				return potLevel;
			}
		}, 0, 0, Integer.MAX_VALUE);
		attributes.add(lightLevelSetting);
		potASetting = new IntegerSetting("PotA",
				"The level set on Potentiometer A", 2, 8,
				new IntegerSettingHandler() {
			@Override
			public int getValue(AccessSession session) {
				return potLevels[0];
			}
		}, -1, -1, 255);
		attributes.add(potASetting);
		potBSetting = new IntegerSetting("PotB",
				"The level set on Potentiometer B", 2, 8,
				new IntegerSettingHandler() {
			@Override
			public int getValue(AccessSession session) {
				return potLevels[1];
			}
		}, -1, -1, 255);
		attributes.add(potBSetting);
	}

	/**
	 * Returns the same potLevel value that the LightLevel setting reports.
	 */
	public final int getApplicationIdText() {
		return potLevel;
	}

	@Override
	public final boolean isValid(AccessSession s) {
		// The non-short-circuit &= runs both queries even when the first fails, so the
		// potentiometer array is refreshed or reset on every call.
		boolean valid = true;
		valid &= readPotLevel(s);
		valid &= readPotLevels(s);
		return valid;
	}

	private boolean readPotLevel(AccessSession s) {
		CBusStatusCommand query = new CBusStatusCommand();
		int newLevel = query.queryInt21(s, network, unitAddress);
		// A negative result counts as a failed query and keeps the previous potLevel.
		if (newLevel < 0)
			return false;
		this.potLevel = newLevel;
		return true;
	}

	public boolean readPotLevels(AccessSession s) {
		CBusStatusCommand query = new CBusStatusCommand();
		int levels[] = query.queryIntsWithCode(s, network, unitAddress, 22);
		// Any reply other than exactly seven values resets every entry to -1, so stale
		// potentiometer levels are not reported after a failed query.
		if (levels != null && levels.length == 7) {
			potLevels = levels;
			return true;
		} else {
			potLevels = (new int[] { -1, -1, -1, -1, -1, -1, -1 });
			return false;
		}
	}

	IntegerSetting lightLevelSetting;
	IntegerSetting potASetting;
	IntegerSetting potBSetting;
	int potLevel;
	int potLevels[];

}
