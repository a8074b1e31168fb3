/*
 * Exposes the sensor's low field as an integer property that copies the field in on each read;
 * setAttributes is empty, so a write never changes the unit.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

class CBusTemperatureSensorPro$5
  implements IPropertyHandler
{
  private CBusTemperatureSensorPro unit;
  
  CBusTemperatureSensorPro$5(CBusTemperatureSensorPro unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void getAttributes(ManagedObject object, Property property)
  {
    ((unnamed.IntegerSetting)property).value = unit.low;
  }
  
  @Override
  public final void setAttributes(ManagedObject object, Property property)
  {
  }
}
