package unnamed;

/** A firmware revision a unit type and version may carry. */
public class FirmwareOption {
  public String firmware;
  public String description;

  /**
   * Both fields are public and stored as given.
   */
  public FirmwareOption(String firmware, String description) {
    this.firmware = firmware;
    this.description = description;
  }
}
