/*
 * Holds the numbered periods of one air-conditioning schedule and turns address text into those
 * period objects. Periods live in a fixed 256-slot array and are created on demand by
 * addressPeriod, so a slot stays null until something addresses it. getPeriodList reads the same
 * array to report which indexes exist, and the Periods property returns that list whenever its
 * value is requested. The ward builds each schedule and passes it the token that follows T or H.
 */
package com.brinono.cgate.cbus.app.aircon;

import com.brinono.cgate.sys.AddressSyntaxException;

import java.util.Set;
import java.util.StringTokenizer;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.Attributes;
import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;
import unnamed.PropertyAttributeChange;
import unnamed.ConfigProperty;

/** Air-conditioning schedule object **/
public class AirconSchedule extends ManagedObject
{
	/**
	 * Highest period index. periodCount is derived from it once, at class initialisation, so
	 * changing it later does not resize the period arrays of new schedules.
	 */
	static int       maxPeriodIndex = 255;
	static int       minPeriodIndex = 0;
	static int       periodSlotMask = 0x07;
	static int       defaultPeriodFlag = 1;
	
	private static int periodMax     = 255;
	
	private static int scheduleState;
	
	/**
	 * 256 slots, covering indexes 0 to 255 inclusive.
	 */
	static int        periodCount = maxPeriodIndex + 1;
	/**
	 * Indexed by period number, and a null entry means that period has not been addressed yet.
	 * This class only fills entries and never clears them.
	 */
	AirconPeriod[]      periods = new AirconPeriod[periodCount];

    /**
     * periodsList is a field initialiser, so it already exists when this body registers it. The
     * name is applied last, under the given ward.
     */
    public AirconSchedule(String scheduleName, AirconWard parent)
    {
        // initialise the state
    	
		this.attributes.add(this.periodsList);
		
		// create this device
		
		this.signature.setName(scheduleName, parent, false);
    }
    
    // access mutators
    
	public final String getPeriodList()
	{
		// Builds a comma list of the occupied indexes. With periods at 0 and 3 the loop gives
		// "0,3," and the trim below leaves "0,3". With no periods the result is the empty string.
		String methods = "";
		
		for (int periodIndex=0; periodIndex<periodCount; periodIndex++)
		{
			if (periods[periodIndex] != null)
				methods += Integer.toString(periodIndex) + ",";
		}
		
		// Any non-empty result ends in a comma and has at least two characters, so this drops
		// exactly that trailing comma.
		if (methods.length() > 1)
			methods = methods.substring(0, methods.length()-1);
		
		return(methods);
	}
	
	// specific address resolver for period objects
	
	public final void addressPeriod(String periodString, StringTokenizer nextTokens, AddressMatchSet matchSet, boolean inCommand) throws AddressSyntaxException
	{
		// get the address or wildcard minus any zone or schedule identifiers
		
		String variableString = null;

		// A token after the period would address a variable, which periods do not support, so any
		// such token is rejected.
		if(nextTokens.hasMoreTokens())
			variableString = nextTokens.nextToken();
		
		// can't have this with here
		
		if(variableString != null)
			throw new AddressSyntaxException("Invalid air-conditioning schedule variable address");
		
		// The wildcard returns the periods that already exist, but creates missing ones only when
		// inCommand is true. Otherwise "*" matches just the periods already present.
		if(periodString.equals("*"))
		{
			for(int periodIndex = 0; periodIndex < periodCount; periodIndex++)
			{
				if(this.periods[periodIndex] != null)
					matchSet.add(this.periods[periodIndex]);
				else
				{
					if(inCommand)
					{
						AirconPeriod period = new AirconPeriod(periodIndex, this);
						this.periods[periodIndex] = period;
						matchSet.add(period);
					}
				}
			}
		}
		else
		{
			int periodIndex = 0;
			
			try
			{
				// Bounds are 0 and 255. A NumberFormatException from the parse is reported as an
				// AddressSyntaxException.
				periodIndex = AddressResolver.parseInRange(periodString, 0, this.periodCount-1);
			}
			catch(NumberFormatException e)
			{
				throw new AddressSyntaxException("Invalid air-conditioning period address");
			}
				
			// Unlike the wildcard, a single index creates its period whatever inCommand is, so
			// addressing "7" always leaves slot 7 filled.
			if(this.periods[periodIndex]!=null)
				matchSet.add(this.periods[periodIndex]);
			else
			{
				AirconPeriod period = new AirconPeriod(periodIndex, this);
				this.periods[periodIndex] = period;
				matchSet.add(period);
			}
		}
	}
	
	// property representing the list of periods
	// in this schedule
	
	ConfigProperty periodsList = new ConfigProperty("Periods", "List of periods in this schedule", 2, 8,
					new IPropertyHandler()
					{
						public void getAttributes(ManagedObject object, Property property)
						{
							// The property's owner is taken to be this schedule. The list is
							// rebuilt only when the pending change asks for Value, so other
							// attribute requests leave it alone.
							AirconSchedule thisSchedule = (AirconSchedule)property.getObject();
							
							Set attrSet = property.getChange().getAttributes();
							
							// get the list of attributes that need updating
							
							if(attrSet.contains(Attributes.Value))
								property.setValue(new String(thisSchedule.getPeriodList()));
						}
						
						// Writes to Periods are ignored by this handler.
						public void setAttributes(ManagedObject object, Property property)
						{
							// do nothing
						}
						
						public void initialise(ManagedObject object, Property property)
						{
							// do nothing
						}
						
						public void terminate(ManagedObject object, Property property)
						{
							// do nothing
						}						
					},
					"");
}
