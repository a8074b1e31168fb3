package com.brinono.cgate.cbus.core;

import java.lang.reflect.Constructor;

/** One entry of the unit specifications: a unit type and version range and
 * the class (with its three parameters) that implements it.
 */
public class UnitDetails {
  public String type;
  public String fromVersion;
  public String toVersion;
  public String label;
  public String className;
  /**
   * Raw types, so an instance made through the constructor comes back as Object and needs a cast.
   */
  public Class unitClass;
  public Constructor constructor;
  public int primaryParam;
  public int secondaryParam;
  public int tertiaryParam;
  public String firmware;
  public String firmwareDescription;
  public String catalogNumber;
}
