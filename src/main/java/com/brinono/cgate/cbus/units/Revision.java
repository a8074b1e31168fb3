/*
 * Holds one firmware revision record as plain mutable state: a firmware name, a description, the
 * lowest and highest version strings it applies to, and a default flag. Each field has a getter
 * and a setter, and no setter checks its value.
 */
package com.brinono.cgate.cbus.units;

/** A firmware revision of a unit type and the version range it covers. */
public class Revision {
  private String firmware;
  private String description;
  private String minVersion;
  private String maxVersion;
  /**
   * Starts false and stays false until setIsDefault(true) is called.
   */
  private boolean isDefault;

  public String getFirmware() { return firmware; }
  public void setFirmware(String firmware) { this.firmware = firmware; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public String getMinVersion() { return minVersion; }
  public void setMinVersion(String minVersion) { this.minVersion = minVersion; }
  public String getMaxVersion() { return maxVersion; }
  public void setMaxVersion(String maxVersion) { this.maxVersion = maxVersion; }
  public boolean getIsDefault() { return isDefault; }
  public void setIsDefault(boolean isDefault) { this.isDefault = isDefault; }
}
