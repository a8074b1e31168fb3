/*
 * Exposes the sensor's temperature as text fetched from getTemperatureText on every read;
 * setAttributes is empty, so a write leaves the unit's state untouched.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

class CBusTemperatureSensorPro$6
  implements IPropertyHandler
{
  private CBusTemperatureSensorPro unit;
  
  CBusTemperatureSensorPro$6(CBusTemperatureSensorPro unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void getAttributes(ManagedObject object, Property property)
  {
    property.setValue(unit.getTemperatureText());
  }
  
  @Override
  public final void setAttributes(ManagedObject object, Property property)
  {
  }
}
