package com.brinono.cgate.cbus.app.clock;

import com.brinono.cgate.sys.expose.ParameterFormatException;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Checks each value written: check returns null to accept it, or the reason it is refused.
 */
interface Checker extends IPropertyHandler
{

    /**
     * Return null to accept the value; any string refuses it and becomes the error message.
     */
    public abstract String check(Object obj);

    /**
     * Reading needs no check, so this does nothing.
     */
    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterFormatException
    {
        // Only null accepts, so even an empty reason string refuses the write.
        String s = check(property.getValue());
        if(s != null)
            throw new ParameterFormatException(s);
    }
}
