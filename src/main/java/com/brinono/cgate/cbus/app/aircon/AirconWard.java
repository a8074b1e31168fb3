/*
 * Represents one air-conditioning ward on a C-Bus application and routes address tokens to its
 * zones and its two schedules. The ward owns a seven-slot zone array that the addressing methods
 * fill lazily. It also owns a temperature schedule named T and a humidity schedule named H, both
 * built in the constructor. addressZoneTokens is the entry point for a zone token that may be
 * followed by a measurement or period token: it passes the rest of the tokenizer to AirconZone or
 * AirconSchedule, and falls back to addressZone when nothing follows. The Zones and Schedules
 * properties report the occupied zone indexes and the fixed schedule names.
 */
package com.brinono.cgate.cbus.app.aircon;

import com.brinono.cgate.sys.AddressSyntaxException;

import java.util.Set;
import java.util.StringTokenizer;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.Attributes;
import unnamed.CBusNetVar;
import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;
import unnamed.PropertyAttributeChange;
import unnamed.ConfigProperty;

/** Air-conditioning ward object **/
public class AirconWard extends CBusNetVar
{
	private static int noneFlag = -1;
	
	private static int	allZonesFlag = 0;
	
	private static int	zoneFlagOne = 1;
	private static int	zoneFlagZero = 0;	

	private static int	zoneFlagOn = 1;
	private static int	zone0Bit = 1;
	private static int	zone1Bit = 2;
	private static int	zone2Bit = 4;
	private static int	zone3Bit = 8;
	private static int	zone4Bit = 16;
	private static int	zone5Bit = 32;
	private static int	zone6Bit = 64;
	private static int	wardFlagOn = 1;

	/**
	 * Zones use indexes 0 to 6. zoneCount, and so the zone array size, follow from this value at
	 * class initialisation.
	 */
	static int       maxZoneIndex = 6;
	static int       maxZoneAddress = 127;
	static int       minZoneAddress = 0;
	
	/**
	 * Seven slots, one per index from 0 to maxZoneIndex.
	 */
	private static int zoneCount = maxZoneIndex + 1;
	
	private static int maxWardState = 255;
	private static int minWardState = 0;
	private static int currentWardState = 0;
	
	@SuppressWarnings("unused")
	private static int initialWardState = 0;
		
	/**
	 * A null slot is a zone that has not been addressed yet. The addressing methods fill slots and
	 * nothing here empties them.
	 */
	AirconZone[]  zones = new AirconZone[zoneCount];	

	/**
	 * Each schedule is created once per ward in the constructor. It is reached only by the tokens
	 * T and H, never through the zone array or the "*" wildcard.
	 */
	private AirconSchedule temperatureSchedule;
	private AirconSchedule humiditySchedule;

	// property representing the list of zones
	// in this ward
	
	ConfigProperty zonesList = new ConfigProperty("Zones", "List of zones in this ward", 2, 8,
					new IPropertyHandler()
					{
						public void getAttributes(ManagedObject object, Property property)
						{
							// Refreshes the value only for requests that include Value, rebuilding
							// it from the current zone array each time.
							AirconWard thisWard = (AirconWard)property.getObject();
							
							Set attrSet = property.getChange().getAttributes();
							
							// get the list of attributes that need updating
							
							if(attrSet.contains(Attributes.Value))
								property.setValue(new String(thisWard.getZoneAddresses()));
						}
						
						// Writes to Zones are ignored by this handler.
						public void setAttributes(ManagedObject object, Property property)
						{
							// do nothing
						}
						
						public void initialise(ManagedObject anObject, Property property) 
						{ 
							// do nothing
						}
						
						public void terminate(ManagedObject anObject, Property property) 
						{
							// do nothing
					     }						
					},
					"");
	
	// property representing the list of schedules
	// in this ward
	
	ConfigProperty schedulesList;

    /**
     * super runs first, then field initialisers such as zonesList and the zone array, then this
     * body. That order is why zonesList is ready to be registered here.
     */
    public AirconWard(int applicationAddress, CBusApplication parentApplication)
    {
        super(applicationAddress, parentApplication);
        
        // create the device schedules
        
        this.temperatureSchedule = new AirconSchedule("T", this);
        // Both schedules receive this ward as their parent before the ward's own name is set at
        // the end of the constructor.
        this.humiditySchedule = new AirconSchedule("H", this);
        
        // create the devie properties
        
		this.attributes.add(this.zonesList);
		
		// Built here rather than as a field. On Value requests it reports getScheduleAddresses,
		// the fixed "T,H" list.
		this.schedulesList = new ConfigProperty("Schedules", "List of Schedule types in this zone", 2, 8,
					new IPropertyHandler()
					{
						public void getAttributes(ManagedObject object, Property property)
						{
							AirconWard thisWard = (AirconWard)property.getObject();
							
							Set attrSet = property.getChange().getAttributes();
							
							// get the list of attributes that need updating
							
							if(attrSet.contains(Attributes.Value))
								property.setValue(new String(thisWard.getScheduleAddresses()));
						}
						
						public void setAttributes(ManagedObject object, Property property)
						{
							// do nothing
						}
						
						public void initialise(ManagedObject anObject, Property property) 
						{ 
							// do nothing
						}
						
						public void terminate(ManagedObject anObject, Property property) 
						{
							// do nothing
					     }						
					},
					"");
		
		// Registered after zonesList, so Zones is added to the attributes before Schedules.
		this.attributes.add(this.schedulesList);
		
		// create this device
		
		this.signature.setName(applicationAddress, parentApplication, false);
    }
    
    // access mutators
    
	public final String getZoneAddresses()
	{
		// Same format as the period list. With zones 0 and 5 present the loop gives "0,5," and the
		// trim leaves "0,5"; with no zones the result is the empty string.
		String zones = "";
		
		for (int zoneIndex=0; zoneIndex<=maxZoneIndex; zoneIndex++)
		{
			if (this.zones[zoneIndex] != null)
				zones += Integer.toString(zoneIndex) + ",";
		}
		
		if (zones.length() > 1)
			zones = zones.substring(0, zones.length()-1);
		
		return(zones);
	}
	
	public static String  getScheduleAddresses()
	{
		// Fixed value that matches the names given to the two schedules and the tokens the
		// addressing methods treat as schedules.
		final String schedules = "T,H";
		
		return(schedules);		
	}

	// these operations are no-ops
	
	private static void start() { }
	private static void stop() { }
	
	// specific address resolver for zone objects
	
	public final void addressZone(String zoneString, AddressMatchSet matchSet) throws AddressSyntaxException
	{	
		// check for a zone wildcard
						
		if(zoneString.equals("*"))
		{
			// The wildcard creates every missing zone, with no inCommand check, and matches all
			// seven. The two schedules are not included.
			for(int zoneIndex = 0; zoneIndex <= maxZoneIndex; zoneIndex++)
			{
				if(this.zones[zoneIndex] != null)
					matchSet.add(this.zones[zoneIndex]);
				else
				{
					AirconZone zone = new AirconZone(zoneIndex, this); 
					this.zones[zoneIndex] = zone;
					matchSet.add(zone);
				}
			}
		}
		else if(zoneString.equals("T"))
		{
			// T and H are tested before the numeric parse, so they resolve to schedules instead of
			// failing as numbers.
			matchSet.add(this.temperatureSchedule);
		}
		else if(zoneString.equals("H"))
		{
			matchSet.add(this.humiditySchedule);
		}
		else
		{
			int zoneIndex = 0;
			
			try
			{
				// Accepts 0 to 6. A NumberFormatException from the parse is reported as an
				// AddressSyntaxException.
				zoneIndex = AddressResolver.parseInRange(zoneString, 0, maxZoneIndex);
			}
			catch(NumberFormatException e)
			{
				throw new AddressSyntaxException("Invalid air-conditioning zone address");
			}
				
			// A valid index always yields a zone, which is created and stored on first use.
			if(this.zones[zoneIndex]!=null)
				matchSet.add(this.zones[zoneIndex]);
			else
			{
				AirconZone zone = new AirconZone(zoneIndex, this); 
				this.zones[zoneIndex] = zone;
				matchSet.add(zone);
			}
		}
	}
	
	// specific address resolver for zone objects
	
	public final void addressZoneTokens(String zoneString, StringTokenizer nextTokens, AddressMatchSet matchSet, boolean inCommand) throws AddressSyntaxException
	{
		// get the address or wildcard minus any zone or ward identifiers
		
		String measurementString;

		// A token after the zone names a measurement within a zone, or a period within a schedule,
		// and the remaining tokens go down with it. For example, "2 H" matches zone 2's humidity
		// measurement and "T 10" matches period 10 of the temperature schedule. Without a
		// following token the zone token alone is resolved by addressZone.
		if(nextTokens.hasMoreTokens() && (measurementString = nextTokens.nextToken()) != null)
		{
			// check for a zone wildcard
							
			if(zoneString.equals("*"))
			{
				// Every zone is created here too. All zones read from one shared tokenizer, so if
				// a surplus token is present the first zone's call consumes it and throws; when no
				// exception is thrown, every later zone finds the tokenizer empty.
				for(int zoneIndex = 0; zoneIndex <= maxZoneIndex; zoneIndex++)
				{
					if(this.zones[zoneIndex] != null)
						this.zones[zoneIndex].addressMeasurementTokens(measurementString, nextTokens, matchSet, inCommand);
					else
					{
						AirconZone zone = new AirconZone(zoneIndex, this); 
						this.zones[zoneIndex] = zone;
						zone.addressMeasurementTokens(measurementString, nextTokens, matchSet, inCommand);
					}
				}
			}
			else if(zoneString.equals("T"))
			{
				// inCommand matters only to the schedule, where it decides whether the wildcard
				// creates missing periods.
				this.temperatureSchedule.addressPeriod(measurementString, nextTokens, matchSet, inCommand);
			}
			else if(zoneString.equals("H"))
			{
				this.humiditySchedule.addressPeriod(measurementString, nextTokens, matchSet, inCommand);
			}
			else
			{
				int zoneIndex = 0;
				
				try
				{
					zoneIndex = AddressResolver.parseInRange(zoneString, 0, maxZoneIndex);
				}
				catch(NumberFormatException e)
				{
					throw new AddressSyntaxException("Invalid air-conditioning zone address");
				}
					
				// Both branches end by resolving the measurement on the zone, creating the zone
				// first when the slot is empty.
				if(this.zones[zoneIndex]==null)
				{
					AirconZone zone = new AirconZone(zoneIndex, this); 
					this.zones[zoneIndex] = zone;
					zone.addressMeasurementTokens(measurementString, nextTokens, matchSet, inCommand);
				}
				else
					this.zones[zoneIndex].addressMeasurementTokens(measurementString, nextTokens, matchSet, inCommand);
			}
		}
		else
			addressZone(zoneString, matchSet);
	}		
	
	private static void appendSeparator()
	{
		String text = "";
		String suffix = "";
		
		if(text.length() > 0)
			text = " " + suffix;
	}
}
