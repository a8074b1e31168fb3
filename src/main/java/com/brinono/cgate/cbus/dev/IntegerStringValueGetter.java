package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Reads the value, as text, from the owning object each time it is read.
 */
interface IntegerStringValueGetter extends IPropertyHandler
{

    public abstract String getValue(Object obj);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        // The owner is passed without a cast, so getValue receives any managed object.
        property.setValue(getValue(managedobject));
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
