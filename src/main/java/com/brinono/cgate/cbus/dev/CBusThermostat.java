/*
 * Handles a thermostat unit that reports no levels and whose application is read from the unit
 * itself. probeUnit reads three values and records them as a firmware version string. Validation,
 * verification and any attempt to set applications each read the single application value back.
 * That read registers the value with the network, marks the configuration changed, and stores it
 * as the first application with 255 in the second slot.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.DaliGatewayInterface;
import unnamed.CBusCommandRequest;

public class CBusThermostat extends CBusOEMUnit
  implements DaliGatewayInterface
{
  private static int settingsCommand = 14;
  
  private static int settingsLength = 3;
  


  public CBusThermostat(CBusNetwork net, int unitAddress, String netLabel, String unitLabel, int type, int applicationCount, int controllerAddress)
  {
    super(net, unitAddress, netLabel, unitLabel, type, applicationCount, controllerAddress);
    this.supportsLevels = false;
  }
  

  @Override
  public final boolean probeUnit(AccessSession s)
  {
    CBusCommandRequest parmCmd = new CBusCommandRequest();
    parmCmd.listener = s;
    parmCmd.setNetwork(getNetwork());
    try {
      parmCmd.setRange(this.unitAddress, settingsCommand, settingsLength); parmCmd.send();
    }
    catch (CBusCommandException e)
    {
      return false;
    }
    int[] bytes = parmCmd.getRegisters(settingsCommand, settingsLength);
    // Exactly three values are required; for example 2, 1 and 7 become "2.1.7".
    if ((bytes != null) && (bytes.length == 3)) {
      Integer major = Integer.valueOf(bytes[0]);
      Integer minor = Integer.valueOf(bytes[1]);
      Integer build = Integer.valueOf(bytes[2]);
      setFirmwareVersion2(major + "." + minor + "." + build);
      return true;
    }
    return false;
  }
  


  @Override
  public final boolean verifyExtra(AccessSession s)
  {
    boolean result = true;
    // &= does not short-circuit, so the application is read even when the parent verification
    // fails, and the same holds in validateAll.
    result &= super.verifyExtra(s);
    result &= readApplication(s);
    return result;
  }
  


  @Override
  public final boolean validateAll(AccessSession s, int timeout)
  {
    boolean result = true;
    result &= super.validateAll(s, timeout);
    result &= readApplication(s);
    return result;
  }
  


  @Override
  public final boolean readApplications(AccessSession s)
  {
    // The read's outcome is ignored and true is always returned; the log shows whatever the
    // applications array holds afterwards.
    readApplication(s);
    SysEvent.log(8, 736, this.signature, "applications:" + Integer.toString(this.applications[0]) + "," + Integer.toString(this.applications[1]));
    


    return true;
  }
  

  // the application is read back from the unit rather than set from the given values
  @Override
  public final void setApplications(int[] data)
  {
    SysEvent.log(9, 999, this.signature, "SETAPPLICATION() INTERCEPTED");
    readApplication(getSession());
    this.forced = true;
  }
  

  private boolean readApplication(AccessSession s)
  {
    CBusCommandRequest parmCmd = new CBusCommandRequest();
    parmCmd.listener = s;
    parmCmd.setNetwork(getNetwork());
    try
    {
      parmCmd.setRange(this.unitAddress, 6, 1); parmCmd.send();
    }
    catch (CBusCommandException e)
    {
      // A send failure returns false without reporting the exception, and the applications array
      // stays as it was.
      return false;
    }
    int[] bytes = parmCmd.getRegisters(6, 1);
    if ((bytes != null) && (bytes.length == 1)) {
      Integer applicationValue = Integer.valueOf(bytes[0]);
      this.network.addApplication(applicationValue.intValue());
      incrementChangeCount();
      this.configChanged = true;
      this.applications[0] = applicationValue.intValue();
      this.applications[1] = 255;
      return true;
    }
    return false;
  }
}
