package com.brinono.cgate.cbus.app.aircon;

/** Air-conditioning zone humidity measurement object **/
public class HumidityMeasurement extends BaseMeasurement
{
	public HumidityMeasurement(String measurementName, AirconZone parent)
	{
		// Naming and the link to the zone are left to BaseMeasurement.
		super(measurementName, parent);
	}
}
