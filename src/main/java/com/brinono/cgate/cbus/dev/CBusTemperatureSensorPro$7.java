/*
 * Exposes the sensor's mode as the word heating or cooling: a read maps the unit's mode field to a
 * word, and a write passes the property's text to setMode under the unit's session.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.sys.expose.ParameterException;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

class CBusTemperatureSensorPro$7
  implements IPropertyHandler
{
  private CBusTemperatureSensorPro unit;
  
  CBusTemperatureSensorPro$7(CBusTemperatureSensorPro unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void getAttributes(ManagedObject object, Property property)
  {
    // Mode 0 is heating, any other value cooling.
    property.setValue(unit.mode == 0 ? "heating" : "cooling");
  }
  
  @Override
  public final void setAttributes(ManagedObject object, Property property)
    throws ParameterException
  {
    // The text goes to setMode as given, with no mapping back to a number here.
    unit.setMode(unit.getSession(), property.getValue());
  }
}
