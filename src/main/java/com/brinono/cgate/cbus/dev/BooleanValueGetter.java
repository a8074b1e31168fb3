package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Reads the flag from the owning object each time it is read; it shows as yes or no.
 */
interface BooleanValueGetter extends IPropertyHandler
{

    public abstract boolean getValue(Object obj);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        // Computed on every read, so the text follows the owning object's current flag.
        property.setValue(getValue(managedobject) ? "yes" : "no");
    }

    /**
     * Empty: writes are ignored without error, so the property acts as read-only.
     */
    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
