/*
 * Refresh handler for a unit's Groups property: it replaces the property's text with the unit's
 * getGroupList result, the comma-joined indexes of its linked groups.
 */
package com.brinono.cgate.cbus.dev;

import unnamed.ConfigProperty;
import unnamed.ExposedCommandHandler;

class CBus3IOUnit$2
  extends ExposedCommandHandler
{
  private CBus3IOUnit unit;
  
  CBus3IOUnit$2(CBus3IOUnit unit)
  {
    this.unit = unit;
  }
  
  @Override
  public final void refresh()
  {
    ConfigProperty property = unit.groups;
    String text = unit.getGroupList();
    ConfigProperty sameProperty = property;
    property.value = text;
  }
}
