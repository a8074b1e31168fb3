/*
 * Holds the properties of one catalog unit type as mutable fields with getters and setters, and
 * owns a FirmwareRevisions holder for the revisions of that type. No setter checks or converts its
 * value, so nulls and any int are stored as given.
 */
package com.brinono.cgate.cbus.units;

/** One unit type of the unit catalog. */
public class Unit {
  private String type;
  private String catalogNumber;
  private String className;
  private String label;
  /**
   * All three int params start at 0 until their setters are called.
   */
  private int primaryParam;
  private int secondaryParam;
  private int tertiaryParam;
  /**
   * Starts false until setClockCapable(true) is called.
   */
  private boolean clockCapable;
  /**
   * Created with the Unit, so getFirmwareRevisions on a new Unit gives a usable holder;
   * setFirmwareRevisions replaces it without a null check.
   */
  private FirmwareRevisions firmwareRevisions = new FirmwareRevisions();

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getCatalogNumber() { return catalogNumber; }
  public void setCatalogNumber(String catalogNumber) { this.catalogNumber = catalogNumber; }
  public String getClassName() { return className; }
  public void setClassName(String className) { this.className = className; }
  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }
  public int getPrimaryParam() { return primaryParam; }
  public void setPrimaryParam(int primaryParam) { this.primaryParam = primaryParam; }
  public int getSecondaryParam() { return secondaryParam; }
  public void setSecondaryParam(int secondaryParam) { this.secondaryParam = secondaryParam; }
  public int getTertiaryParam() { return tertiaryParam; }
  public void setTertiaryParam(int tertiaryParam) { this.tertiaryParam = tertiaryParam; }
  public boolean getClockCapable() { return clockCapable; }
  public void setClockCapable(boolean clockCapable) { this.clockCapable = clockCapable; }
  public FirmwareRevisions getFirmwareRevisions() { return firmwareRevisions; }
  public void setFirmwareRevisions(FirmwareRevisions firmwareRevisions) { this.firmwareRevisions = firmwareRevisions; }
}
