package com.brinono.cgate.cbus.app.measurement;

import com.brinono.cgate.sys.SysEvent;

import unnamed.ManagedObject;
import unnamed.ConfigProperty;
import unnamed.TraceLog;
import unnamed.CommandResult;
import unnamed.CBusApplication;

/**
 * One channel of a measurement device, holding the most recent measurement received for it.
 */
public class Channel extends ManagedObject
{
	// data
	MeasurementDevice device = null;
	int channelNumber = -1;
	Measurement measurement = null;

	/**
	 * Create a channel.
	 * 
	 * @param device
	 *            is a measurement device object.
	 * @param channelNumber
	 *            is this channel's index in its device array.
	 */
	public Channel(MeasurementDevice device, int channelNumber)
	{
		super();
		attributes.add(dataProperty);
		this.channelNumber = channelNumber;
		this.device = device;
		// The signature is built from the channel number and the parent device, so the device must
		// be known at construction.
		this.signature.setName(channelNumber, device, false);
	}

	/**
	 * Internal method to store measurement values 'pushed' from a C-Bus device, trace them and log a status event.
	 * 
	 * @param network
	 *            is the application that received the values.
	 * @param units
	 *            is the units code.
	 * @param multiplier
	 *            is the multiplier.
	 * @param value
	 *            is the measured value.
	 * @param resids
	 *            is the source unit address.
	 * @param results
	 *            are the diagnostic results, or null.
	 */
	final void publishMeasurement(CBusApplication network, int units,
			int multiplier, int value, int resids, CommandResult results)
	{
		// The new measurement replaces the previous one; only the latest is kept for the "Data"
		// property.
		Measurement data = new Measurement(units, multiplier, value);

		// Save results of pushed command
		String buf = Integer.toString(value) + " " + Integer.toString(multiplier) + " ";

		buf +=  Integer.toString(units);
		measurement = data;
		TraceLog.record(true, network.getLabel(), "data", this.signature,
				buf, resids, results);

		String message = "data " + buf + " sourceUnit=" + Integer.toString(resids);
		// Diagnostic details are appended only when results are present.
		if (results != null)
			message += results.describe();

		SysEvent.log(8, 702, this.signature, "[" + network.getLabel() + "] " + message);
	}

	/**
	 * Return the measurement device that this channel is defined within.
	 * 
	 * @return the channel's measurement device.
	 */
	public final MeasurementDevice getDevice()
	{
		return device;
	}

	/**
	 * Return the zero-relative address of this object in its measurement device.
	 * 
	 * @return the channel number.
	 */
	public final int getChannelNumber()
	{
		return channelNumber;
	}

	/**
	 * Return the state of this channel.
	 */
	@Override
	public final int getState()
	{
		// A channel follows its device's state; a channel without a device reports state 4.
		if (device != null)
			return device.getState();
		else
			return 4;
	}

	// ManagedObject attribute lists
	ConfigProperty dataProperty = new ConfigProperty("Data",
			"Most recent measurement data for this channel", 2,
			8, new ConfigProperty.AccessHandler()
			{
				public String onAccess()
				{
					return measurement != null ? measurement.toString() : "";
				}
			}, "");
	
}
