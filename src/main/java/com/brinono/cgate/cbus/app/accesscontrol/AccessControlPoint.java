/*
 * Models one access point that reports its state as text, starting as "unknown", and exposes that
 * text as a read-only "Position" configuration property registered at construction.
 */
package com.brinono.cgate.cbus.app.accesscontrol;

import unnamed.ConfigProperty;
import unnamed.ManagedObject;

public class AccessControlPoint extends ManagedObject {

	private static int defaultState = -1;
	private static int openValue;
	private static int closedValue;
	private static int lockedOpenValue;
	private static int lockedValue;

	public static String unknownText = "unknown";
	public static String openText = "open";
	public static String closedText = "closed";
	public static String lockedOpenText = "locked open";
	public static String lockedText = "locked";
	
	private AccessControlZone zone;
	private int address;
	/**
	 * Starts at defaultState (-1), which getStateText maps to unknownText until state2 holds 0 to
	 * 3.
	 */
	int state2 = defaultState;
	
	public AccessControlPoint(AccessControlZone zone, int address) {
		
		// position is a field initializer, so it is already built when the constructor body runs,
		// even though it is declared below.
		this.attributes.add(position); // config values
		this.signature.setName(address, zone, false);

	}
	
	public final String getStateText() {
		switch (state2) {
			case 0: return openText;
			case 1: return closedText;
			case 2: return lockedOpenText;
			case 3: return lockedText;
		}
		return unknownText;
	}
		
	ConfigProperty position = new ConfigProperty("Position", "Current Position of this Access Point", 2, 8, 
			new ConfigProperty.AccessHandler() {
			
				public String onAccess() {
					return getStateText();
				}
                // Values written through the property are discarded.
                public void setValue(String v) {
                }
			},
            ""	
	);
}
