/*
 * Refresh handler for a unit's Area setting: it stores the index of the unit's area object in the
 * setting's value, or 255 when the unit has no area object.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ExposedCommandHandler;
import unnamed.IntegerSetting;

class CBus3IOUnit$1
  extends ExposedCommandHandler
{
  private CBus3IOUnit unit;
  
  CBus3IOUnit$1(CBus3IOUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void refresh()
  {
    if (unit.areaObj != null)
    {
      IntegerSetting setting = unit.area;
      int value = unit.areaObj.getIndex();
      IntegerSetting sameSetting = setting;
      setting.value = value;
    }
    else
    {
      IntegerSetting setting = unit.area;
      int value = 255;
      IntegerSetting sameSetting = setting;
      setting.value = value;
    }
  }
}
