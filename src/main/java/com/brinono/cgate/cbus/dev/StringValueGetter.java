package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.NetworkUnit;
import unnamed.Property;

/**
 * Reads the value from the owning unit each time it is read.
 */
interface StringValueGetter extends IPropertyHandler
{

    public abstract String getValue(NetworkUnit networkunit);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        // An owner that is not a NetworkUnit throws ClassCastException here.
        property.setValue(getValue((NetworkUnit)managedobject));
    }

    /**
     * Writes are ignored, so the value is read-only.
     */
    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
