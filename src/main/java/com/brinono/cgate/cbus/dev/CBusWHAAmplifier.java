/*
 * Handles an amplifier unit that adds a zone setting and an exposed reset function. Verification
 * reads a hardware version value once the parent verification passes. resetHardware writes a
 * single parameter to the unit and waits for a confirmation, and it refuses calls that come within
 * 2 seconds of the previous attempt.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.UnitParamWriteCommand;
import unnamed.DaliGatewayInterface;
import unnamed.ExposedFunction;
import unnamed.IntegerSetting;
import unnamed.MethodResult;
import unnamed.CBusCommandRequest;

public class CBusWHAAmplifier extends CBusOEMHazzaUnit implements DaliGatewayInterface
{
  int hardwareVersion = -1;
  
  public CBusWHAAmplifier(CBusNetwork net, int unitAddress, String netLabel, String unitLabel, int type, int applicationCount, int controllerAddress) {
    super(net, unitAddress, netLabel, unitLabel, type, applicationCount, controllerAddress);
    this.attributes.add(this.zoneProperty);
    

    this.resetHardwareProperty = new ExposedFunction("ResetHardware", "Reset the unit hardware", 4, new CBusWHAAmplifier$ResetHardwareMethodExposer(this));
    

    this.methods.add(this.resetHardwareProperty);
  }
  

  @Override
  public final boolean verifyExtra(AccessSession s)
  {
    boolean result = super.verifyExtra(s);
    // The version read is skipped when the parent verification fails, in which case
    // hardwareVersion keeps its previous value, -1 until a read succeeds.
    if (result)
      result &= readHardwareVersion(s);
    return result;
  }
  

  private boolean readHardwareVersion(AccessSession s)
  {
    CBusCommandRequest cmd = new CBusCommandRequest();
    
    cmd.listener = s;
    cmd.setNetwork(getNetwork());
    
    boolean forceProcess = false;
    cmd.setResponseExpected(!forceProcess);
    int tries = 2000;
    cmd.setTimeout(tries);
    int retries = 0;
    cmd.retryOverride = retries;
    try
    {
      cmd.setRange(this.unitAddress, 254, 1); cmd.send();
    }
    catch (CBusCommandException e)
    {
      return false; }
    int[] commandResults;
    // A null result, or a result of any length other than one, returns false and leaves
    // hardwareVersion unchanged.
    if ((commandResults = cmd.getRegisters(254, 1)) == null) {
      return false;
    }
    if (commandResults.length == 1) {
      this.hardwareVersion = commandResults[0];
      return true; }
    return false;
  }
  

  private Long lastResetTime = Long.valueOf(0L);
  private ExposedFunction resetHardwareProperty;
  
  final MethodResult resetHardware(AccessSession s)
  {
    Long currentTime = Long.valueOf(System.currentTimeMillis());
    if (currentTime.longValue() - this.lastResetTime.longValue() < 2000L) {
      return new MethodResult("Too soon since last reset. Please wait at least 2 seconds between reset commands");
    }
    // lastResetTime is updated before sending, so a failed send also starts a new 2-second window.
    // Example: after a reset at 10,000 ms, a call at 11,500 ms gives 1,500 < 2000 and is refused.
    this.lastResetTime = currentTime;
    UnitParamWriteCommand cmd = new UnitParamWriteCommand();
    cmd.listener = s;
    cmd.setNetwork(this.network);
    
    int applicationAddress1 = 251;
    int blockStartAddress = 22;
    cmd.setParameter(this.unitAddress, applicationAddress1, blockStartAddress, 1);
    // No ordinary response is awaited, so success depends only on getGotConfirm after the send.
    cmd.setResponseExpected(false);
    cmd.setAwaitingConfirm(true);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      return new MethodResult("command failed: " + e.getMessage()); }
    if (!cmd.getGotConfirm()) {
      return new MethodResult("no comfirm for command");
    }
    return new MethodResult(true);
  }
  
  IntegerSetting zoneProperty = new IntegerSetting("Zone", "Currently selected zone", 2, 8, new CBusWHAAmplifier$1(this), 0, -1, 255);
}
