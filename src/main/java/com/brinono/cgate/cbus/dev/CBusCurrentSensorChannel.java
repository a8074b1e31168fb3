/*
 * Holds the latest current, voltage and power-factor readings and four flags for one channel of a
 * current sensor unit, and exposes each through a named property. Every property's refresh handler
 * copies its protected field when asked, so the property shows whatever value was last assigned.
 * The channel has no state of its own and reports its owning unit's state.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.BooleanConfigProperty;
import unnamed.ConfigProperty;
import unnamed.ExposedCommandHandler;
import unnamed.IntegerSetting;
import unnamed.ManagedObject;

/**
 * This class represents a current sensor channel.
 */
public class CBusCurrentSensorChannel extends ManagedObject {

	private CBusCurrentSensorUnit owner;
	private int channelIndex;

	/**
	 * Protected so that code in the package or subclasses can assign readings; the properties show
	 * them only on refresh.
	 */
	protected float currentValue = 0.0F;
	protected int voltageValue = 0;
	protected float powerFactorValue = 0.0F;

	protected boolean extendedRangeFlag = false;
	protected boolean channelEnabledFlag = false;
	protected boolean eventsEnabledFlag = false;
	protected boolean broadcastEnabledFlag = false;

	public CBusCurrentSensorChannel(CBusCurrentSensorUnit owner, int channelIndex) {
		super();

		// The property fields are instance initialisers, which run after super() and before this
		// body, so none of these adds sees null.
		this.attributes.add(this.currentProp);
		this.attributes.add(this.voltageProp);
		this.attributes.add(this.powerFactorProp);
		this.attributes.add(this.extendedRangeProp);
		this.attributes.add(this.channelEnabledProp);
		this.attributes.add(this.eventsEnabledProp);
		this.attributes.add(this.broadcastEnabledProp);

		this.owner = owner;
		// Channel names are 1-based under the owner, so index 0 is named 1.
		this.signature.setName(channelIndex + 1, owner, true);
	}

	@Override
	public final int getState()
	{
		if (this.owner != null) {
			return this.owner.getState();
		}

		// With no owner the channel reports 4, the value a unit takes after a failed sync.
		return 4;
	}

	public final String getCurrentText() {
		String s = String.valueOf(this.currentValue);
		return s;
	}

	public final String getPowerFactorText() {
		String s = String.valueOf(this.powerFactorValue);
		return s;
	}

	ConfigProperty currentProp = new ConfigProperty("Current",
		"The measured current on the channel in amperes",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				currentProp.value = String.valueOf(currentValue);
			}
		},
		"");

	IntegerSetting voltageProp = new IntegerSetting("Voltage",
		"The measured voltage on the channel in Volts",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				// The property range is 0 to 65535.
				voltageProp.value = voltageValue;
			}
		}, 0, 0, 65535);

	ConfigProperty powerFactorProp = new ConfigProperty("PowerFactor",
		"The measured power factor on the channel",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				powerFactorProp.value = String.valueOf(powerFactorValue);
			}
		},
		"");

	BooleanConfigProperty extendedRangeProp = new BooleanConfigProperty("ExtendedRange",
		"Flag indicating that the channel current range is 80A instead of 40A.",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				extendedRangeProp.value = extendedRangeFlag;
			}
		}, false);

	BooleanConfigProperty channelEnabledProp = new BooleanConfigProperty("ChannelEnabled",
		"Flag indicating that the channel is enabled.",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				channelEnabledProp.value = channelEnabledFlag;
			}
		}, false);

	BooleanConfigProperty eventsEnabledProp = new BooleanConfigProperty("EventsEnabled",
		"Flag indicating that the channel events are enabled.",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				eventsEnabledProp.value = eventsEnabledFlag;
			}
		}, false);

	BooleanConfigProperty broadcastEnabledProp = new BooleanConfigProperty("BroadcastEnabled",
		"Flag indicating that the periodic broadcast is enabled.",
		2, 8,
		new ExposedCommandHandler() {
			@Override
			public final void refresh() {
				broadcastEnabledProp.value = broadcastEnabledFlag;
			}
		}, false);
}
