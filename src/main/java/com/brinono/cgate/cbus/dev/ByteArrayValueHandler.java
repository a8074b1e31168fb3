package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.sys.expose.ParameterOperationFailedException;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Keeps, in value, the text last written to the property; setValue returns false to refuse a
 * write, and the property keeps its old value.
 */
class ByteArrayValueHandler
    implements IPropertyHandler
{

    /**
     * Subclasses override this to apply the text. Null is refused, and any other object is stored
     * as its toString.
     */
    public boolean setValue(Object obj)
    {
        if(obj == null)
            return false;
        value = obj.toString();
        return true;
    }

    @Override
    public final void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public final void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterOperationFailedException
    {
        // A false from setValue makes the write fail with the property's name in the message.
        if(!setValue(property.getValue()))
            throw new ParameterOperationFailedException((new StringBuilder(property.name)).append(" can not be set").toString());
    }

    protected String value;
}
