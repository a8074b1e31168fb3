/*
 * Models a two-channel occupancy sensor unit as a variant of the relay unit. The constructors
 * register time, frequency, sensor-status and failsafe settings in the inherited attributes
 * collection. verifyState refreshes cached state from two status queries: readLevelBlock fills the
 * pot levels, and loadOutputRatings fills each load's enabled, active and level fields. Both
 * queries use the unit's network and address inherited from the parent. Every setting's callback
 * does nothing, so writing one changes no device state.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.BooleanConfigProperty;
import unnamed.CBusStatusCommand;
import unnamed.IntegerSetting;

public class CBusOccupancySensorUnit extends CBusDinProRelayUnit {

	/**
	 * These bounds are shared by every setting built here, which all span 0 to 255. The pot levels
	 * start at 255 until a read succeeds.
	 */
	private static int minLevel = 0;
	private static int maxPotTime = 255;
	private static int defaultLevel = 255;
	private static int defaultTime = 0;
	private static int maxFrequency = 255;
	
	public CBusOccupancySensorUnit(CBusNetwork network, int address, String s, String s1, int i, int j, int n) {
		super(network, address, s, s1, i, j, n);
		
		// pot1Time already exists at this point because field initializers run after super returns
		// and before this body. That is why it alone is created at its declaration.
		attributes.add(pot1Time);
		pot2Time = new IntegerSetting("Pot2Time", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxPotTime);
		attributes.add(pot2Time);
		
		load1Frequency = new IntegerSetting("Load1Frequency", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxFrequency);
		attributes.add(load1Frequency);
		
		load2Frequency = new IntegerSetting("Load2Frequency", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxFrequency);
		attributes.add(load2Frequency);
		
		sensor1Status = new BooleanConfigProperty("Sensor1Status", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(sensor1Status);
		
		sensor2Status = new BooleanConfigProperty("Sensor2Status", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(sensor2Status);
		
		relay1Failsafe = new BooleanConfigProperty("Relay1Failsafe", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(relay1Failsafe);
		
		relay2Failsafe = new BooleanConfigProperty("Relay2Failsafe", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(relay2Failsafe);
		
		// Only this constructor drops these two entries; the private constructor keeps them.
		attributes.remove("LearnActive");
		attributes.remove("LocalToggleActive");
	}
	
	private CBusOccupancySensorUnit(int i, CBusNetwork network, int address, String s) {
		super(i, network, address, s);
		
		attributes.add(pot1Time);
		pot2Time = new IntegerSetting("Pot2Time", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxPotTime);
		attributes.add(pot2Time);
		
		load1Frequency = new IntegerSetting("Load1Frequency", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxFrequency);
		attributes.add(load1Frequency);
		
		load2Frequency = new IntegerSetting("Load2Frequency", "TODO", 2, 8,
				new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
				0, minLevel, maxFrequency);
		attributes.add(load2Frequency);
		
		sensor1Status = new BooleanConfigProperty("Sensor1Status", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(sensor1Status);
		
		sensor2Status = new BooleanConfigProperty("Sensor2Status", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(sensor2Status);
		
		relay1Failsafe = new BooleanConfigProperty("Relay1Failsafe", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(relay1Failsafe);
		
		relay2Failsafe = new BooleanConfigProperty("Relay2Failsafe", "TODO", 2, 8, 
				new BooleanConfigProperty.In() { public void setValue(int unit, boolean value) { } }, 
				false);
		attributes.add(relay2Failsafe);
	}
		
	private boolean loadOutputRatings(AccessSession session) {
		// Status code 0x18 must return at least four values: entries 0 and 1 carry the load flags,
		// and entries 2 and 3 carry the levels. A null result leaves every field unchanged. For
		// example, 0x03 in entry 0 sets load1Enabled and load1Active, while 0x02 sets only
		// load1Active.
		int[] values = new CBusStatusCommand().queryIntsWithCode(session, network, unitAddress, 0x18);
		if (values == null) {
			return false;
		}
		load1Enabled = (values[0] & 0x01) == 0x01;
		load1Active = ((values[0] & 0x02) >>> 1) == 0x01;
		load2Enabled = (values[1] & 0x01) == 0x01;
		load2Active = ((values[1] & 0x02) >>> 1) == 0x01;
		load1Level = values[2];
		load2Level = values[3];
		return true;
	}

	private boolean readLevelBlock(AccessSession session) {
		int[] values = new CBusStatusCommand().queryIntsWithCode(session, network, unitAddress, 0x40);
		if (values == null) {
			return false;
		}
		// Integer division scales the raw byte into 16 steps, so 200 gives 12 and 255 gives 15.
		// Entries 0 and 1 of the 0x40 reply are not used.
		pot1Level = values[2] / 16;
		pot2Level = values[3] / 16;
		return true;
	}
	
	@Override
	public final boolean readUnitFlags(AccessSession session) {
		// Reports success without querying the unit.
		return true;
	}
	
	@Override
	final public boolean verifyState(AccessSession session) {
		boolean b = true;

		// &= does not short-circuit, so the rating query still runs when the level read fails. The
		// result is true only if both succeed.
		b &= readLevelBlock(session);
		
		b &= loadOutputRatings(session);

		return b;
	}
	
	//
	// Properties.
	//
	
	IntegerSetting pot1Time = new IntegerSetting("Pot1Time", "TODO", 2, 8,
			new IntegerSetting.In() { public void setValue(int unit, int value) { } }, 
			0, minLevel, maxPotTime);
	/**
	 * Built by the constructors, so it is null until one of them has run; the same holds for the
	 * settings below.
	 */
	IntegerSetting pot2Time;

	IntegerSetting load1Frequency;
	IntegerSetting load2Frequency;
	
	BooleanConfigProperty sensor1Status;
	BooleanConfigProperty sensor2Status;
	BooleanConfigProperty relay1Failsafe;
	BooleanConfigProperty relay2Failsafe;
	
	//
	// State variables.
	//
	
	int pot1Level = defaultLevel;
	/**
	 * Like pot1Level, holds 255 until readLevelBlock succeeds, then a value from 0 to 15.
	 */
	int pot2Level = defaultLevel;
	boolean load1Enabled = false;
	boolean load1Active = false;
	boolean load2Enabled = false;
	boolean load2Active = false;
	/**
	 * Raw level bytes copied by loadOutputRatings; both stay 0 until its first successful query.
	 */
	int load1Level = 0;
	int load2Level = 0;
}
