/*
 * Read-only integer property handler: an implementer supplies only getValue, and the default
 * getAttributes stores its result in the property each time it is read.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.IntegerSetting;
import unnamed.ManagedObject;
import unnamed.NetworkUnit;
import unnamed.Property;

/**
 * Reads the value from the owning unit each time it is read.
 */
interface IntegerValueGetter extends IPropertyHandler
{

    public abstract int getValue(NetworkUnit networkunit);

    /**
     * The owner must be a NetworkUnit and the property an IntegerSetting, or a cast throws; writes
     * are ignored.
     */
    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        ((IntegerSetting)property).value = getValue((NetworkUnit)managedobject);
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
