/*
 * A zone temperature measurement whose name and parent are handled wholly by BaseMeasurement.
 */
package com.brinono.cgate.cbus.app.aircon;

/** Air-conditioning zone temperature measurement object **/
public class TemperatureMeasurement extends BaseMeasurement
{
	public TemperatureMeasurement(String measurementName, AirconZone parent)
	{
		super(measurementName, parent);
	}
}
