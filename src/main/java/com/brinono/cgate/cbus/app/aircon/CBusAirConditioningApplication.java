package com.brinono.cgate.cbus.app.aircon;

import com.brinono.cgate.cbus.app.LabelSupportingApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;

import java.util.StringTokenizer;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;

/** Air-conditioning application: its wards, each holding zones and schedules **/
public class CBusAirConditioningApplication extends LabelSupportingApplication
{
	/**
	 * The highest level a measurement setting reports, and the highest plant mode.
	 */
	static int maxLevel = 255;
	/**
	 * Both limits are static and not final, so they are shared by every application instance.
	 */
	static int maxPlantMode = 255;

	/**
	 * Ward addresses run from 0 to 255, with one array slot for each address.
	 */
	static int wardCount = 256;

	/**
	 * A slot stays null until its ward is addressed with create set.
	 */
	AirconWard[] wards = new AirconWard[wardCount];

	public CBusAirConditioningApplication(CBusBaseNetwork network, int address, String name, String description)
	{
		super(network, address, name, description);
	}

	/**
	 * "*" gives the existing wards; a ward number gives that ward, created when create is set.
	 */
	@Override
	public final void validateAddress(String wardString, AddressMatchSet matchSet, boolean create, String option) throws AddressParseException
	{
		// The wildcard never creates wards; it matches only the wards already present, in address
		// order.
		if(wardString.equals("*"))
		{
			for(int wardIndex = 0; wardIndex < wardCount; wardIndex++)
				if(this.wards[wardIndex] != null)
					matchSet.add(this.wards[wardIndex]);
			return;
		}
		// A null result means the ward is absent and create was off, so nothing is added and no
		// error is raised.
		AirconWard ward = findWard(wardString, create);
		if(ward != null)
			matchSet.add(ward);
	}

	/**
	 * A ward followed by a zone (or T/H for its schedules) and what lies inside it.
	 */
	@Override
	public final void validateAddressTokens(String wardString, String zoneString, StringTokenizer nextTokens, AddressMatchSet matchSet, boolean create) throws AddressParseException
	{
		// A missing ward without create ends the lookup silently, and the zone tokens are not
		// read.
		AirconWard ward = findWard(wardString, create);
		if(ward != null)
			ward.addressZoneTokens(zoneString, nextTokens, matchSet, create);
	}

	private AirconWard findWard(String wardString, boolean create) throws AddressSyntaxException
	{
		int wardIndex;
		try
		{
			// This accepts only 0 to wardCount - 1, which is 0 to 255, the bounds of the array
			// index.
			wardIndex = AddressResolver.parseInRange(wardString, 0, wardCount - 1);
		}
		catch(NumberFormatException e)
		{
			// Non-numeric text is reported as a syntax error for the address.
			throw new AddressSyntaxException("Invalid air-conditioning ward address");
		}
		// An existing ward is reused, so create never replaces one or loses its zones.
		if(this.wards[wardIndex] == null && create)
			this.wards[wardIndex] = new AirconWard(wardIndex, this);
		return this.wards[wardIndex];
	}
}
