/*
 * Models a temperature sensor unit: it reads the current temperature and the switching
 * configuration from the unit, and it writes new settings back. The constructors register a set of
 * settings in the inherited attributes list, and each setting is bound to a callback object that
 * holds this sensor. readConfiguration fills mode, high, low and offset, then derives target and
 * margin from high and low. setTarget and setMargin both go through setRange, which turns a target
 * and margin back into writes of low and high. Each write updates the cached fields only after the
 * unit completes the command without a negative acknowledgement.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterFormatException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;

import unnamed.AccessSession;
import unnamed.CBusCommandRequest;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;
import unnamed.UnitParamWriteCommand;

public class CBusTemperatureSensorPro extends CBus2InputSensorUnit
{
  public int temperatureWhole = 0;
  public int temperatureFraction = 0;
  int high = 0;
  int low = 0;
  int offset = 0;
  int mode = 0;
  int target = 0;
  int margin = 0;
  
  public CBusTemperatureSensorPro(CBusNetwork net, int unitAddress, String netLabel, String unitLabel, int type, int applicationCount, int controllerAddress)
  {
    super(net, unitAddress, netLabel, unitLabel, type, applicationCount, controllerAddress);
    // targetProperty comes from its field initializer, which runs before this body, so it already
    // exists when added here; the other settings are built in the body and added right after
    // creation.
    this.attributes.add(this.targetProperty);
    this.marginProperty = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new CBusTemperatureSensorPro$2(this), 0, 0, 255);
    
    this.attributes.add(this.marginProperty);
    this.offsetProperty = new IntegerSetting("Offset", "The offset for this sensor", 2, 3, new CBusTemperatureSensorPro$3(this), 0, 0, 255);
    
    this.attributes.add(this.offsetProperty);
    this.highProperty = new IntegerSetting("High", "The highside offset for this sensor", 6, 8, new CBusTemperatureSensorPro$4(this), 0, 0, Integer.MAX_VALUE);
    
    this.attributes.add(this.highProperty);
    this.lowProperty = new IntegerSetting("Low", "The lowside offset for this sensor", 6, 8, new CBusTemperatureSensorPro$5(this), 0, 0, Integer.MAX_VALUE);
    
    this.attributes.add(this.lowProperty);
    this.temperatureProperty = new ConfigProperty("Temperature", "The temperature given by the sensor (degrees C)", 2, 8, new CBusTemperatureSensorPro$6(this), "");
    
    this.attributes.add(this.temperatureProperty);
    this.modeProperty = new ConfigProperty("Mode", "The sensor mode (heating or cooling)", 2, 3, new CBusTemperatureSensorPro$7(this), "?");
    
    this.attributes.add(this.modeProperty);
  }
  
  private CBusTemperatureSensorPro(int signature, CBusNetwork net)
  {
    super(signature, net);
    // Builds the same settings in the same order as the public constructor, so instances made
    // either way expose the same attributes; a change to one body needs the same change in the
    // other.
    this.attributes.add(this.targetProperty);
    this.marginProperty = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new CBusTemperatureSensorPro$2(this), 0, 0, 255);
    
    this.attributes.add(this.marginProperty);
    this.offsetProperty = new IntegerSetting("Offset", "The offset for this sensor", 2, 3, new CBusTemperatureSensorPro$3(this), 0, 0, 255);
    
    this.attributes.add(this.offsetProperty);
    this.highProperty = new IntegerSetting("High", "The highside offset for this sensor", 6, 8, new CBusTemperatureSensorPro$4(this), 0, 0, Integer.MAX_VALUE);
    
    this.attributes.add(this.highProperty);
    this.lowProperty = new IntegerSetting("Low", "The lowside offset for this sensor", 6, 8, new CBusTemperatureSensorPro$5(this), 0, 0, Integer.MAX_VALUE);
    
    this.attributes.add(this.lowProperty);
    this.temperatureProperty = new ConfigProperty("Temperature", "The temperature given by the sensor (degrees C)", 2, 8, new CBusTemperatureSensorPro$6(this), "");
    
    this.attributes.add(this.temperatureProperty);
    this.modeProperty = new ConfigProperty("Mode", "The sensor mode (heating or cooling)", 2, 3, new CBusTemperatureSensorPro$7(this), "?");
    
    this.attributes.add(this.modeProperty);
  }
  
  @Override
  public final boolean validateAll(AccessSession session, int retries)
  {
    boolean result = true;
    

    // Each step uses &= rather than &&, so every later read still runs after an earlier one fails,
    // and true comes back only when all folded steps succeed.
    result &= readApplications(session);
    

    result &= refreshUnitKey(session);
    

    result &= checkNetworkLevel(session, retries);
    

    result &= readArea(session);
    

    checkDelayed(session, retries);
    
    // Validation therefore also refreshes the cached mode, high, low, offset, target and margin.
    result &= readConfiguration(session);
    
    result &= checkVersion(session, retries);
    
    return result;
  }
  


  @Override
  public final boolean isValid(AccessSession session)
  {
    // Validity here is whether a fresh temperature read succeeds, and a successful read also
    // updates temperatureWhole and temperatureFraction.
    return readTemperature(session);
  }
  
  private boolean readTemperature(AccessSession session)
  {
    CBusCommandRequest cmd = new CBusCommandRequest();
    cmd.listener = session;
    cmd.setNetwork(this.network);
    

    cmd.setRange(this.unitAddress, 14, 2);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      e.report();
      return false;
    }
    int[] results = cmd.getRegisters(14, 2);
    // A null result means no values came back for the range, so the cached temperature is left
    // unchanged and false is returned.
    if (results == null) {
      return false;
    }
    // The first value is the whole-degree part and the second the fraction, the pair that
    // getTemperatureValue and getTemperatureText combine.
    this.temperatureWhole = results[0];
    this.temperatureFraction = results[1];
    return true;
  }
  

  private boolean readConfiguration(AccessSession session)
  {
    // Two separate reads: first the mode alone, then three consecutive values taken as high, low
    // and offset. If the second read returns null, mode is already updated while the other fields
    // keep their old values.
    int[] results = readBytes(session, 63, 1);
    if (results == null) {
      return false;
    }
    this.mode = results[0];
    results = readBytes(session, 109, 3);
    if (results == null) {
      return false;
    }
    this.high = results[0];
    this.low = results[1];
    this.offset = results[2];
    // target and margin are derived from the high/low switching points
    this.target = ((this.high + this.low) / 2);
    this.margin = (this.high - this.low);
    
    return true;
  }
  



  final void setTarget(AccessSession session, int target)
    throws ParameterException
  {
    // The current margin is kept, so only the centre moves; setRange stores the new values on
    // success, and any failure, including one after low was already written, surfaces as
    // ParameterException.
    if (setRange(session, target, this.margin)) {
      this.target = target;
    } else {
      throw new ParameterException("Can not set target");
    }
  }
  


  final void setMargin(AccessSession session, int margin)
    throws ParameterException
  {
    // The current target is kept and the band around it is resized through the same low-then-high
    // write as setTarget.
    if (setRange(session, this.target, margin)) {
      this.margin = margin;
    } else {
      throw new ParameterException("Can not set margin");
    }
  }
  
  final void setOffset(AccessSession session, int offset)
    throws ParameterException
  {
    UnitParamWriteCommand cmd = new UnitParamWriteCommand();
    cmd.listener = session;
    cmd.setNetwork(this.network);
    

    // The offset field changes only after the write is sent, completes and is not negatively
    // acknowledged; each failing case throws with its own message.
    cmd.setParameter(this.unitAddress, 111, 0, offset);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      e.report();
      throw new ParameterException("Can not set offset");
    }
    if (!cmd.isComplete()) {
      throw new ParameterException("No response to setting Offset on unit " + Integer.toString(this.unitAddress));
    }
    if (cmd.isNegativeAck()) {
      throw new ParameterException("Negative Acknowledge response to setting Offset on unit " + Integer.toString(this.unitAddress));
    }
    
    this.offset = offset;
  }
  
  final void setMode(AccessSession session, String mode)
    throws ParameterException
  {
    int newMode = 0;
    if (mode == null) {
      throw new ParameterFormatException("Bad mode value");
    }
    // Null has already been rejected as a format error. Matching is case-insensitive and by
    // prefix, so "Heating" or "COOL" both work: heat maps to 0, cool to 255, and any other word is
    // out of range.
    String modeLower = mode.toLowerCase();
    if (modeLower.startsWith("heat")) {
      newMode = 0;
    } else if (modeLower.startsWith("cool")) {
      newMode = 255;
    } else {
      throw new ParameterOutOfRangeException("Unknown value for mode");
    }
    UnitParamWriteCommand cmd = new UnitParamWriteCommand();
    cmd.listener = session;
    cmd.setNetwork(this.network);
    

    cmd.setParameter(this.unitAddress, 63, 2, newMode);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      e.report();
      throw new ParameterException("Can not set mode");
    }
    if (!cmd.isComplete()) {
      throw new ParameterException("No response to setting Mode on unit " + Integer.toString(this.unitAddress));
    }
    if (cmd.isNegativeAck()) {
      throw new ParameterException("Negative Acknowledge response to setting Mode on unit " + Integer.toString(this.unitAddress));
    }
    
    this.mode = newMode;
  }
  

  // writes the low switching point first, then the high one
  final boolean setRange(AccessSession session, int target, int margin)
  {
    // Example: target 22 and margin 5 give margin/2 = 2, so high is 24 and low is 20. An odd
    // margin loses one, and reading back yields margin 4. A low below 0 is sent as 0.
    int newHigh = target + margin / 2;
    int newLow = Math.max(0, target - margin / 2);
    UnitParamWriteCommand cmd = new UnitParamWriteCommand();
    cmd.listener = session;
    cmd.setNetwork(this.network);
    

    // The low write goes first, and if it fails nothing is cached and the high write is never
    // attempted.
    cmd.setParameter(this.unitAddress, 110, 0, newLow);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      e.report();
      return false;
    }
    if (!cmd.isComplete())
    {
      SysEvent.log(5, 840, this.signature, "No response to setting Low on Temperature Sensor unit " + Integer.toString(this.unitAddress));
      

      return false;
    }
    if (cmd.isNegativeAck())
    {
      SysEvent.log(5, 840, this.signature, "Negative Acknowledge response to setting Low on Temperature Sensor unit " + Integer.toString(this.unitAddress));
      

      return false;
    }
    
    // Low is cached as soon as its write succeeds, so if the high write then fails, the object
    // holds the new low with the old high, target and margin.
    this.low = newLow;
    

    cmd = new UnitParamWriteCommand();
    cmd.listener = session;
    cmd.setNetwork(this.network);
    

    cmd.setParameter(this.unitAddress, 109, 1, newHigh);
    try
    {
      cmd.send();
    }
    catch (CBusCommandException e)
    {
      e.report();
      return false;
    }
    if (!cmd.isComplete())
    {
      SysEvent.log(5, 840, this.signature, "No response to setting High on Temperature Sensor unit " + Integer.toString(this.unitAddress));
      

      return false;
    }
    if (cmd.isNegativeAck())
    {
      SysEvent.log(5, 840, this.signature, "Negative Acknowledge response to setting High on Temperature Sensor unit " + Integer.toString(this.unitAddress));
      

      return false;
    }
    
    this.high = newHigh;
    // Target and margin are stored as passed, not recomputed from newHigh and newLow, so after an
    // odd margin they can differ from what the next readConfiguration derives.
    this.target = target;
    this.margin = margin;
    return true;
  }
  
  IntegerSetting targetProperty = new IntegerSetting("Target", "The target temperature for this sensor", 2, 3, new CBusTemperatureSensorPro$1(this), 0, 0, 255);
  
  IntegerSetting marginProperty;
  IntegerSetting offsetProperty;
  private IntegerSetting highProperty;
  IntegerSetting lowProperty;
  ConfigProperty temperatureProperty;
  
  // whole degrees in the high byte, 1/256 degree fraction in the low byte
  public final int getTemperatureValue()
  {
    // For example, whole 21 and fraction 128 give 21 * 256 + 128 = 5504.
    return (this.temperatureWhole << 8) + this.temperatureFraction;
  }
  
  final String getTemperatureText() {
    String tempWhole = Integer.toString(this.temperatureWhole);
    // The fraction is scaled from 256ths to hundredths with integer division and padded to two
    // digits: whole 21 with fraction 128 gives "21.50", and fraction 5 gives 500 / 256 = 1, padded
    // to "21.01".
    String tempFract = Integer.toString(100 * this.temperatureFraction / 256);
    if (tempFract.length() < 2) {
      tempFract = "0" + tempFract;
    }
    return tempWhole + "." + tempFract;
  }
  
  ConfigProperty modeProperty;
}
