/*
 * Represents one numbered zone of a ward, which owns a temperature measurement named T and a
 * humidity measurement named H, both created with the zone. The ward calls
 * addressMeasurementTokens with the token that follows the zone number. That method refuses any
 * further token and resolves the measurement through addressMeasurement. The Measurements property
 * always reports the fixed "T,H" list.
 */
package com.brinono.cgate.cbus.app.aircon;

import com.brinono.cgate.sys.AddressSyntaxException;

import java.util.Set;
import java.util.StringTokenizer;

import unnamed.AddressMatchSet;
import unnamed.Attributes;
import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;
import unnamed.PropertyAttributeChange;
import unnamed.ConfigProperty;

/** Air-conditioning zone object **/
public class AirconZone extends ManagedObject
{
	/**
	 * Both measurements exist for the zone's whole life, so addressing never has to create them.
	 */
	private TemperatureMeasurement temperatureMeasurement;
	private HumidityMeasurement    humidityMeasurement;

	private static int noneFlag = -1;
	private static int allMeasurementsFlag = 0;
	private static int measurementFlagOne = 1;
	private static int measurementFlagZero = 0;
	private static int measurementFlagOn = 1;

	/**
	 * measurements is a field initialiser and is ready before this body registers it. zoneNumber
	 * becomes the zone's name under the ward.
	 */
	public AirconZone(int zoneNumber, AirconWard parent)
	{
		// initialisers
		
		this.temperatureMeasurement = new TemperatureMeasurement("T", this);
		this.humidityMeasurement = new HumidityMeasurement("H", this);
		
		// create the device property attributes
		
		this.attributes.add(this.measurements);
		
		// create the device
		
		this.signature.setName(zoneNumber, parent, false);
	}

    // access mutators

	public static String getMeasurementNames()
	{
		// Fixed list that matches the names given to the two measurements and the tokens
		// addressMeasurement accepts.
		final String measurements = "T,H";
		
		return(measurements);
	}

	// these operations are no-ops
	
	private static void start() { }
	private static void stop() { }
	private static void init() { }
	
	// specific address resolver for measurement objects
	
	private void addressMeasurement(String measurementString, AddressMatchSet matchSet) throws AddressSyntaxException
	{
		// "*" adds temperature and then humidity. Matching uses equals and is case-sensitive, so
		// "t" falls through to the exception like any other unknown token.
		if(measurementString.equals("*"))
		{
			matchSet.add(this.temperatureMeasurement);
			matchSet.add(this.humidityMeasurement);
		}
		else if(measurementString.equals("T"))
		{
			matchSet.add(this.temperatureMeasurement);
		}
		else if(measurementString.equals("H"))
		{
			matchSet.add(this.humidityMeasurement);
		}
		else
			throw new AddressSyntaxException("Invalid air-conditioning zone measurement address");
	}	
	
	public final void addressMeasurementTokens(String measurementString, StringTokenizer nextTokens, AddressMatchSet matchSet, boolean inCommand) throws AddressSyntaxException
	{
		// get the address or wildcard minus any zone or ward identifiers
		
		String variableString = null;

		// A token after the measurement would address a variable, which is not supported, so it is
		// rejected before the lookup.
		if(nextTokens.hasMoreTokens())
			variableString = nextTokens.nextToken();
		
		// can't have this with here
		
		if(variableString != null)
			throw new AddressSyntaxException("Invalid air-conditioning zone measurement variable address");
		
		addressMeasurement(measurementString, matchSet);
	}		
	
	// property representing the list of measurements
	// in this zone
	
	ConfigProperty measurements = new ConfigProperty("Measurements", "List of measurement types in this zone", 2, 8,
					new IPropertyHandler()
					{
						public void getAttributes(ManagedObject anObject, Property property)
						{
							// Uses the static name list, so the zone passed in is not needed. Only
							// requests that include Value update the value.
							Set attrSet = property.getChange().getAttributes();
							
							// get the list of attributes that need updating
							
							if(attrSet.contains(Attributes.Value))
								property.setValue(AirconZone.getMeasurementNames());
						}
						
						// Writes to Measurements are ignored by this handler.
						public void setAttributes(ManagedObject anObject, Property property) 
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
}
