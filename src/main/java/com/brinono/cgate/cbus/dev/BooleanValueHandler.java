package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.sys.expose.ParameterOperationFailedException;

import unnamed.BooleanConfigProperty;
import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Keeps, in value, the flag last written to the property; setValue returns false to refuse a
 * write, and the property keeps its old value.
 */
class BooleanValueHandler
    implements IPropertyHandler
{

    /**
     * Subclasses override this to apply the flag. An argument that is not a Boolean fails the
     * cast, and null throws NullPointerException.
     */
    public boolean setValue(Object obj)
    {
        value = ((Boolean)obj).booleanValue();
        return true;
    }

    /**
     * Empty: a read leaves the property's value as it is.
     */
    @Override
    public final void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public final void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterOperationFailedException
    {
        // A false from setValue makes the write fail with the property's name in the message.
        if(!setValue(Boolean.valueOf(((BooleanConfigProperty)property).value)))
            throw new ParameterOperationFailedException((new StringBuilder(property.name)).append(" can not be set").toString());
    }

    protected boolean value;
}
