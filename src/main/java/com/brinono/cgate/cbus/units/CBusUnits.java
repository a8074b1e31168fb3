/*
 * Catalog root backed by a growable list: getUnit returns a new array on each call, and setUnit
 * replaces the whole list with a fresh Vector.
 */
package com.brinono.cgate.cbus.units;

import java.util.Vector;

/** Root of the unit catalog file. */
public class CBusUnits {
  private Vector<Unit> units = new Vector<Unit>();

  public Unit[] getUnit() {
    return units.toArray(new Unit[units.size()]);
  }

  public void setUnit(Unit[] unit) {
    units = new Vector<Unit>();
    for (Unit u : unit) units.add(u);
  }

  public void addUnit(Unit unit) {
    units.add(unit);
  }
}
