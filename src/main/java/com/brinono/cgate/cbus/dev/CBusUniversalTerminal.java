/*
 * Extends a terminal with a status word set through setStatus, which checkFlag and getLoadTypeName
 * turn into text, plus a group of error and mode settings, each bound to a callback object that
 * holds this terminal. While status is -1, both methods return "unknown".
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.ConfigProperty;

public class CBusUniversalTerminal extends CBusDinProTerminal
{
  protected int status = -1;
  
  public CBusUniversalTerminal(CBusUnit unit, int address) {
    super(unit, address);
    // errorExistsProperty comes from a field initializer, which runs after the parent constructor
    // and before this body, so it is already set when added here.
    this.attributes.add(this.errorExistsProperty);
    


    this.noLoadProperty = new ConfigProperty("NoLoad", "This terminal has no load", 2, 8, new CBusUniversalTerminal$2(this), "unknown");
    


    this.attributes.add(this.noLoadProperty);
    


    this.overTempProperty = new ConfigProperty("OverTemp", "This terminal is over temperature", 2, 8, new CBusUniversalTerminal$3(this), "unknown");
    


    this.attributes.add(this.overTempProperty);
    


    this.overCurrentProperty = new ConfigProperty("OverCurrent", "This terminal is over current (short circuit)", 2, 8, new CBusUniversalTerminal$4(this), "unknown");
    


    this.attributes.add(this.overCurrentProperty);
    


    this.controlCommErrorProperty = new ConfigProperty("ControlInterfaceCommError", "This terminal has a control interface comm error", 2, 8, new CBusUniversalTerminal$5(this), "unknown");
    


    this.attributes.add(this.controlCommErrorProperty);
    


    this.statusCommErrorProperty = new ConfigProperty("StatusInterfaceCommError", "This terminal has a status interface comm error", 2, 8, new CBusUniversalTerminal$6(this), "unknown");
    


    this.attributes.add(this.statusCommErrorProperty);
    


    this.noHardwareProperty = new ConfigProperty("NoHardware", "This terminal has no hardware attached", 2, 8, new CBusUniversalTerminal$7(this), "unknown");
    


    this.attributes.add(this.noHardwareProperty);
    


    this.dimmerModeProperty = new ConfigProperty("DimmerMode", "The dimmer mode of this terminal", 2, 8, new CBusUniversalTerminal$8(this), "unknown");
    


    this.attributes.add(this.dimmerModeProperty);
  }
  


  private int getStatus()
  {
    return this.status;
  }
  
  /**
   * Passing -1 returns the terminal to the unknown state.
   */
  public final void setStatus(int value) { this.status = value; }
  

  // -1 means the status has not been received yet
  protected final String checkFlag(int flag, int test)
  {
    if (this.status == -1) return "unknown";
    // A flag reads yes when the masked bits equal test exactly: status 0x05 with flag 0x04 gives
    // yes for test 0x04 and no for test 0, so test chooses whether set or clear bits count.
    return (this.status & flag) == test ? "yes" : "no";
  }
  
  protected String getLoadTypeName() {
    if (this.status == -1) return "unknown";
    // Only the low two bits matter: 1 gives LE, while 0, 2 and 3 all give TE.
    if ((this.status & 0x3) == 1) return "LE";
    return "TE";
  }
  
  ConfigProperty errorExistsProperty = new ConfigProperty("ErrorExists", "An error exists on this terminal", 2, 8, new CBusUniversalTerminal$1(this), "unknown");
  


  ConfigProperty noLoadProperty;
  


  ConfigProperty overTempProperty;
  


  ConfigProperty overCurrentProperty;
  


  ConfigProperty controlCommErrorProperty;
  


  ConfigProperty statusCommErrorProperty;
  


  ConfigProperty noHardwareProperty;
  


  ConfigProperty dimmerModeProperty;
}
