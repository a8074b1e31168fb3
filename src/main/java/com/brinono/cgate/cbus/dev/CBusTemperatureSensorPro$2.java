/*
 * Binds the sensor's margin to an integer property: a read copies the unit's margin field into it,
 * and a write passes the new value to setMargin under the unit's own session.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.sys.expose.ParameterException;

import unnamed.IPropertyHandler;
import unnamed.ManagedObject;
import unnamed.Property;

class CBusTemperatureSensorPro$2
  implements IPropertyHandler
{
  private CBusTemperatureSensorPro unit;
  
  CBusTemperatureSensorPro$2(CBusTemperatureSensorPro unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void getAttributes(ManagedObject object, Property property)
  {
    ((unnamed.IntegerSetting)property).value = unit.margin;
  }
  
  @Override
  public final void setAttributes(ManagedObject object, Property property)
    throws ParameterException
  {
    // The property must be an IntegerSetting, or the cast throws.
    unit.setMargin(unit.getSession(), ((unnamed.IntegerSetting)property).value);
  }
}
