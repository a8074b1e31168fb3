package com.brinono.cgate.cbus.dev;

import unnamed.AccessSession;
import unnamed.IntegerSettingHandler;

class CBusWHAAmplifier$1
  implements IntegerSettingHandler
{
  private CBusWHAAmplifier amplifier;
  
  CBusWHAAmplifier$1(CBusWHAAmplifier amplifier)
  {
    this.amplifier = amplifier;
  }
  
  /**
   * The session is not used, because the value comes from the property and the unit is never
   * queried.
   */
  @Override
  public final int getValue(AccessSession session)
  {
    // The zone is kept by the program only; the selected zone is the one last written.
    return amplifier.zoneProperty.value;
  }
}
