package com.brinono.cgate.cbus.app.aircon;

import unnamed.ManagedObject;

/** Air-conditioning schedule period object **/
public class AirconPeriod extends ManagedObject
{
	/**
	 * The period is named by its index within its schedule.
	 */
	public AirconPeriod(int periodIndex, AirconSchedule parent)
	{
		// Two periods with the same index under one schedule would get the same name.
		this.signature.setName(periodIndex, parent, false);
	}
}
