package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

/**
 * Computes an attribute's value each time it is read, from the value it holds.
 */
public interface ComputedAttribute extends IPropertyHandler {

    String executeCommand(String value);

    @Override
    default void getAttributes(ManagedObject object, Property property) {
        // The result replaces the value held, so each read works on the result of the previous
        // read.
        property.setValue(executeCommand(property.getValue()));
    }

    @Override
    default void setAttributes(ManagedObject object, Property property) {
    }
}
