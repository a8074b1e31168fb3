package com.brinono.cgate.cbus.dev;

import unnamed.IntegerSetting;
import unnamed.NetworkUnit;

/**
 * channel of a C-Bus general input unit.
 */

public class GIUChannel extends NetworkUnit

{
    // back-link to unit
    private CBusGeneralInputUnit unit;
    
    // GIU channel index
    private int index;
    
    // current channel value
    int value = -1;

    /**
     * construct new GIU channel.<br>
     */
    
    public GIUChannel(CBusGeneralInputUnit unit, int index)

    {
        // rawValue is a field initialiser, so it is already built when this constructor body runs.
        attributes.add(rawValue);
        
        this.unit = unit;
        // Channel addresses are 1-based, so index 0 becomes address 1.
        this.unitAddress = index + 1;
        this.signature.setName(index + 1, unit, true);
    }
    
    /**
     * get max value.<br>
     * overridden to take the owning unit's setting into consideration.<br>
     */
    
    @Override
    public final int getState() 
    
    {
        // Returns 4 when no owning unit is set.
        return (this.unit != null ? unit.getState() : 4);
    }
    
    /**
     * set the current channel value.<br>
     */
    
    public final void setValue(int pValue)

    {
        value = pValue;
    }
    
    /**
     * raw channel value.<br>
     */
    
    IntegerSetting rawValue = new IntegerSetting("RawValue", "The last raw value polled from the unit",
            2, 
            8,
            new IntegerValueGetter()
            {
                public int getValue(NetworkUnit unit)
                {
                    // Reads -1 until the first setValue.
                    return (((GIUChannel)unit).value);
                }
            }, 0, -1, 255);
    
}
