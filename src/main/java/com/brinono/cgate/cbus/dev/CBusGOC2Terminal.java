/*
 * Holds one GOC2 output's channel mode, control type and error code as raw ints set by the owning
 * dimmer, with -1 meaning not yet read. The getters turn these ints into display names. Three
 * ConfigProperty attributes, ControlMode, ChannelMode and ErrorState, each starting as "unknown",
 * are registered with the terminal.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.ConfigProperty;

public class CBusGOC2Terminal extends CBusDinProTerminal {
	private int controlType = -1;
	private int channelModeValue = -1;
	private int errorCode = -1;

	public CBusGOC2Terminal(CBusUnit unit, int index) {
		super(unit, index);
		// controlMode is built by a field initializer, which runs before this constructor body, so
		// it already exists here. channelMode and errorState are created below.
		attributes.add(controlMode);
		channelMode = new ConfigProperty("ChannelMode",
				"The channel mode of this terminal", 2, 8,
				new ByteArrayValueHandler() {
					// Ignores the offered value and passes null to the base handler.
					public boolean setValue(Object nv) {
						boolean ok = super
								.setValue(null);
						return ok;
					}
				}, "unknown");
		attributes.add(channelMode);
		errorState = new ConfigProperty("ErrorState",
				"The error state of this terminal", 2, 8,
				new ByteArrayValueHandler() {
					public boolean setValue(Object nv) {
						boolean ok = super
								.setValue(null);
						return ok;
					}
				}, "unknown");
		attributes.add(this.errorState);
	}

	protected final String getChannelModeName() {
		if (channelModeValue == -1) {
			return "unknown";
		}
		// Only bit 0 counts: 0 is DMX and 1 is C-Bus. setChannelModeValue only ever stores 0 or 1.
		switch (channelModeValue & 0x1) {
		case 0:
			return "DMX";
		case 1:
			return "C-Bus";
		default:
			return "unknown";
		}
	}

	protected final void setChannelModeValue(boolean isCBus) {
		if (isCBus) {
			channelModeValue = 1;
		} else {
			channelModeValue = 0;
		}
	}

	protected final String getControlModeName() {
		if (controlType == -1) {
			return "unknown";
		}
		// Only the low nibble is used. Values 0 to 4 are named and 5 to 15 give Reserved; for
		// example, 0x12 masks to 2, which is DALI.
		switch (controlType & 0xF) {
		case 0:
			return "TE";
		case 1:
			return "LE";
		case 2:
			return "DALI";
		case 3:
			return "DSI";
		case 4:
			return "0-10V";
		default:
			return "Reserved";
		}
	}

	protected final void setControlType(int ypType) {
		// Stores the raw value; masking happens only when the name is read.
		controlType = ypType;
	}

	protected final String getErrorStateName() {
		if (errorCode == -1) {
			return "unknown";
		}
		// Low nibble values 0 to 7 are named states, and 8 to 15 give Reserved.
		switch (errorCode & 0xF) {
		case 0:
			return "OK";
		case 1:
			return "NoMains";
		case 2:
			return "OverTemperature";
		case 3:
			return "OverCurrent";
		case 4:
			return "ControlInterfaceFailure";
		case 5:
			return "StatusInterfaceFailure";
		case 6:
			return "BallastControllerFailure";
		case 7:
			return "NoHardware";
		default:
			return "Reserved";
		}
	}

	protected final void setErrorCode(int ypErrorCode) {
		errorCode = ypErrorCode;
	}

	ConfigProperty controlMode = new ConfigProperty("ControlMode",
			"The control mode of this terminal", 2, 8,
			new ByteArrayValueHandler() {
				public boolean setValue(Object nv) {
					boolean ok = super
							.setValue(null);
					return ok;
				}
			}, "unknown");
	ConfigProperty channelMode;
	ConfigProperty errorState;
}
