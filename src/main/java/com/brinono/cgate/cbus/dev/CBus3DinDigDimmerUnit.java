/*
 * Adds five maintenance operations to a DIN dimmer unit and publishes each as a named exposed
 * function in the inherited methods list, each backed by a handler object that holds this unit.
 * Every operation builds a CAL EXECUTE command for this unit's address, attaches it to the session
 * and network, sends it, and reads a status from the first byte of the reply's group field. In
 * most operations 0 means done, 1 means still running and leads to a CAL POLL until done, 2 means
 * busy, and anything else is an error. An incomplete send or a negative acknowledgement returns
 * false, while busy and unexpected statuses throw CBusCommandException.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import unnamed.ExposedFunction;
import unnamed.CalExecuteCommand;
import unnamed.CalExtendedCommand;
import unnamed.CalPollCommand;
import unnamed.ByteStringUtil;
import unnamed.AccessSession;

public class CBus3DinDigDimmerUnit
  extends CBus3DinDigOutputUnit
{
  /**
   * One level per channel for up to 16 channels; both constructors start every entry at 255.
   */
  private int[] channelLevels = new int[16];
  
  /**
   * Built by its field initializer, which runs after the super constructor returns, so the handler
   * receives this unit; it is the first of this class's five functions added to methods, followed
   * by conduction, kickstart, fades and reset.
   */
  private ExposedFunction setPowerSupplyFunction = new ExposedFunction("SetPowerSupply", "Set Power Supply", 7, new CBus3DinDigDimmerUnit$SetPowerSupplyExposer(this, (byte) 0));
  private ExposedFunction testDimmerChannelConductionFunction;
  private ExposedFunction testDimmerChannelKickstartFunction;
  private ExposedFunction testDimmerChannelFadesFunction;
  private ExposedFunction resetFactoryDefaultFunction;
  
  /**
   * Both constructors register the same five functions in the same order and reset the channel
   * levels, so a change to one needs the same change in the other.
   */
  public CBus3DinDigDimmerUnit(CBusNetwork network, int address, String typeName, String versionName, int hardwareRevision, int channels, int groups)
  {
    super(network, address, typeName, versionName, hardwareRevision, channels, groups);
    methods.add(this.setPowerSupplyFunction);
    this.testDimmerChannelConductionFunction = new ExposedFunction("TestDimmerChannelConduction", "Test Dimmer Channel Conduction", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelConductionExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelConductionFunction);
    this.testDimmerChannelKickstartFunction = new ExposedFunction("TestDimmerChannelKickstart", "Test Dimmer Channel Kickstart", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelKickstartExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelKickstartFunction);
    this.testDimmerChannelFadesFunction = new ExposedFunction("TestDimmerChannelFades", "Test Dimmer Channel Fades", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelFadesFunction);
    this.resetFactoryDefaultFunction = new ExposedFunction("ResetFactoryDefault", "Reset Factory Default", 7, new CBus3DinDigDimmerUnit$ResetFactoryDefaultExposer(this, (byte) 0));
    
    methods.add(this.resetFactoryDefaultFunction);
    for (int i = 0; i < 16; i++) {
      this.channelLevels[i] = 255;
    }
  }
  
  /**
   * Builds the unit through the parent's shorter constructor taking address, network, channel
   * count and type name; the body matches the public constructor.
   */
  private CBus3DinDigDimmerUnit(int address, CBusNetwork network, int channels, String typeName)
  {
    super(address, network, channels, typeName);
    methods.add(this.setPowerSupplyFunction);
    this.testDimmerChannelConductionFunction = new ExposedFunction("TestDimmerChannelConduction", "Test Dimmer Channel Conduction", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelConductionExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelConductionFunction);
    this.testDimmerChannelKickstartFunction = new ExposedFunction("TestDimmerChannelKickstart", "Test Dimmer Channel Kickstart", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelKickstartExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelKickstartFunction);
    this.testDimmerChannelFadesFunction = new ExposedFunction("TestDimmerChannelFades", "Test Dimmer Channel Fades", 7, new CBus3DinDigDimmerUnit$TestDimmerChannelFadesExposer(this, (byte) 0));
    
    methods.add(this.testDimmerChannelFadesFunction);
    this.resetFactoryDefaultFunction = new ExposedFunction("ResetFactoryDefault", "Reset Factory Default", 7, new CBus3DinDigDimmerUnit$ResetFactoryDefaultExposer(this, (byte) 0));
    
    methods.add(this.resetFactoryDefaultFunction);
    for (int i = 0; i < 16; i++) {
      this.channelLevels[i] = 255;
    }
  }
  
  /**
   * Unlike the other operations, status 0 and status 1 both lead to polling here, and the poll is
   * given an initial delay of 5000 where the others use 0, with timeout 10000 and interval 500.
   * The command also carries the enable flag and the value of toSerialBytes().
   */
  private boolean setPowerSupply(AccessSession session, CBusBaseNetwork network, boolean enable)
    throws CBusCommandException
  {
    CalExecuteCommand executeCommand = new CalExecuteCommand();
    executeCommand.setPowerSupply(this.unitAddress, enable, toSerialBytes());
    executeCommand.attach(session, network);
    logEvent(this.signature, "Sending CAL EXECUTE command for Set Power Supply operation.");
    executeCommand.send();
    // A send that did not complete or drew a negative acknowledgement reports false rather than
    // throwing, so the handler shows a failed result without a message.
    if (!executeCommand.isComplete() || executeCommand.isNegativeAck()) {
      return false;
    }
    // The reply byte is narrowed to a signed byte, so 0xFF becomes -1 here; the & 0xFF in the
    // error messages turns it back into 255 before hex formatting.
    byte executeStatus = (byte)CalExtendedCommand.firstByte(executeCommand.getGroupHex());
    byte pollStatus;
    if ((executeStatus == 0) || (executeStatus == 1))
    {
      CalPollCommand pollCommand = new CalPollCommand();
      // Ties the poll to this operation using the first bytes of getTagHex, getDataHex3 and
      // getDataHex4 from the EXECUTE reply.
      pollCommand.setTarget(CalExecuteCommand.firstByte(executeCommand.getTagHex()), CalExecuteCommand.firstByte(executeCommand.getDataHex3()), CalExecuteCommand.firstByte(executeCommand.getDataHex4()));
      pollCommand.attach(session, network);
      pollCommand.setInitialDelay(5000L);
      pollCommand.setTimeout(10000L);
      pollCommand.setPollInterval(500L);
      logEvent(this.signature, "Starting CAL POLL command process for getting the status of Set Power Supply operation.");
      pollCommand.pollUntilDone();
      // The last poll reply decides the result: 0 succeeds, 2 throws the busy message, and any
      // other value throws with its hex code, e.g. a status of 5 is shown through toHexByte(5).
      pollStatus = (byte)CalPollCommand.firstByte(pollCommand.getGroupHex());
      if (pollStatus == 0) {
        return true;
      }
      if (pollStatus == 2) {
        throw new CBusCommandException("The device is busy.");
      }
      throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(pollStatus & 0xFF));
    }
    // Only statuses outside 0 and 1 reach here, including negative bytes; 2 is busy and, e.g., 3
    // or -1 throw with their hex code.
    if (executeStatus == 2) {
      throw new CBusCommandException("The device is busy.");
    }
    throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(executeStatus & 0xFF));
  }
  
  /**
   * Channel and duration go to the command unchanged; the conduction handler range-checks them
   * when it is given a tokenizer. Status 0 succeeds at once without polling, and status 1 polls
   * with initial delay 0, timeout 5000 and interval 500.
   */
  private boolean testDimmerChannelConduction(AccessSession session, CBusBaseNetwork network, int channel, int duration)
    throws CBusCommandException
  {
    CalExecuteCommand executeCommand = new CalExecuteCommand();
    executeCommand.testDimmerConduction(this.unitAddress, channel, duration);
    executeCommand.attach(session, network);
    logEvent(this.signature, "Sending CAL EXECUTE command for Test Dimmer Channel Conduction.");
    executeCommand.send();
    if (!executeCommand.isComplete() || executeCommand.isNegativeAck()) {
      return false;
    }
    byte executeStatus = (byte)CalExtendedCommand.firstByte(executeCommand.getGroupHex());
    byte pollStatus;
    if (executeStatus == 0) {
      return true;
    }
    if (executeStatus == 1)
    {
      CalPollCommand pollCommand = new CalPollCommand();
      pollCommand.setTarget(CalExecuteCommand.firstByte(executeCommand.getTagHex()), CalExecuteCommand.firstByte(executeCommand.getDataHex3()), CalExecuteCommand.firstByte(executeCommand.getDataHex4()));
      pollCommand.attach(session, network);
      pollCommand.setInitialDelay(0L);
      pollCommand.setTimeout(5000L);
      pollCommand.setPollInterval(500L);
      logEvent(this.signature, "Starting CAL POLL command process for getting the status of Test Dimmer Channel Conduction.");
      pollCommand.pollUntilDone();
      
      pollStatus = (byte)CalPollCommand.firstByte(pollCommand.getGroupHex());
      if (pollStatus == 0) {
        return true;
      }
      if (pollStatus == 2) {
        throw new CBusCommandException("The device is busy.");
      }
      throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(pollStatus & 0xFF));
    }
    if (executeStatus == 2) {
      throw new CBusCommandException("The device is busy.");
    }
    throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(executeStatus & 0xFF));
  }
  
  /**
   * Package-private rather than private and has no static bridge in this class; the flow and poll
   * settings match the conduction test, with the three values passed through unchanged.
   */
  final boolean testDimmerChannelKickstart(AccessSession session, CBusBaseNetwork network, int channel, int firstValue, int secondValue, int thirdValue)
    throws CBusCommandException
  {
    CalExecuteCommand executeCommand = new CalExecuteCommand();
    executeCommand.kickstartDimmer(this.unitAddress, channel, firstValue, secondValue, thirdValue);
    executeCommand.attach(session, network);
    logEvent(this.signature, "Sending CAL EXECUTE command for Test Dimmer Channel Kickstart.");
    executeCommand.send();
    if (!executeCommand.isComplete() || executeCommand.isNegativeAck()) {
      return false;
    }
    byte executeStatus = (byte)CalExtendedCommand.firstByte(executeCommand.getGroupHex());
    byte pollStatus;
    if (executeStatus == 0) {
      return true;
    }
    if (executeStatus == 1)
    {
      CalPollCommand pollCommand = new CalPollCommand();
      pollCommand.setTarget(CalExecuteCommand.firstByte(executeCommand.getTagHex()), CalExecuteCommand.firstByte(executeCommand.getDataHex3()), CalExecuteCommand.firstByte(executeCommand.getDataHex4()));
      pollCommand.attach(session, network);
      pollCommand.setInitialDelay(0L);
      pollCommand.setTimeout(5000L);
      pollCommand.setPollInterval(500L);
      logEvent(this.signature, "Starting CAL POLL command process for getting the status of Test Dimmer Channel Kickstart.");
      pollCommand.pollUntilDone();
      pollStatus = (byte)CalPollCommand.firstByte(pollCommand.getGroupHex());
      if (pollStatus == 0) {
        return true;
      }
      if (pollStatus == 2) {
        throw new CBusCommandException("The device is busy.");
      }
      throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(pollStatus & 0xFF));
    }
    if (executeStatus == 2) {
      throw new CBusCommandException("The device is busy.");
    }
    throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(executeStatus & 0xFF));
  }
  
  /**
   * Same flow and poll settings as the conduction test, sending the channel and a single value.
   */
  final boolean testDimmerChannelFades(AccessSession session, CBusBaseNetwork network, int channel, int value)
    throws CBusCommandException
  {
    CalExecuteCommand executeCommand = new CalExecuteCommand();
    executeCommand.testDimmerFades(this.unitAddress, channel, value);
    executeCommand.attach(session, network);
    logEvent(this.signature, "Sending CAL EXECUTE command for Test Dimmer Channel Fades.");
    executeCommand.send();
    if (!executeCommand.isComplete() || executeCommand.isNegativeAck()) {
      return false;
    }
    byte executeStatus = (byte)CalExtendedCommand.firstByte(executeCommand.getGroupHex());
    byte pollStatus;
    if (executeStatus == 0) {
      return true;
    }
    if (executeStatus == 1)
    {
      CalPollCommand pollCommand = new CalPollCommand();
      pollCommand.setTarget(CalExecuteCommand.firstByte(executeCommand.getTagHex()), CalExecuteCommand.firstByte(executeCommand.getDataHex3()), CalExecuteCommand.firstByte(executeCommand.getDataHex4()));
      pollCommand.attach(session, network);
      pollCommand.setInitialDelay(0L);
      pollCommand.setTimeout(5000L);
      pollCommand.setPollInterval(500L);
      logEvent(this.signature, "Starting CAL POLL command process for getting the status of Test Dimmer Channel Fades.");
      pollCommand.pollUntilDone();
      pollStatus = (byte)CalPollCommand.firstByte(pollCommand.getGroupHex());
      if (pollStatus == 0) {
        return true;
      }
      if (pollStatus == 2) {
        throw new CBusCommandException("The device is busy.");
      }
      throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(pollStatus & 0xFF));
    }
    if (executeStatus == 2) {
      throw new CBusCommandException("The device is busy.");
    }
    throw new CBusCommandException("Status code: " + ByteStringUtil.toHexByte(executeStatus & 0xFF));
  }
  
  /**
   * Every EXECUTE send and every poll start in this class is logged here at trace level with the
   * trace code, under the unit's signature.
   */
  private static void logEvent(ObjectSignature signature, String message)
  {
    SysEvent.log(SysEvent.traceLevel, SysEvent.traceCode, signature, message);
  }
  
  /**
   * Uses the same statuses as the tests but a poll timeout of 10000, and handles errors
   * differently: exceptions from configuring or running the poll are replaced with fixed messages,
   * so their original text is lost, and a poll status of 2 is reported as unexpected rather than
   * as busy.
   */
  private boolean resetFactoryDefault(AccessSession session, CBusBaseNetwork network)
    throws CBusCommandException
  {
    CalExecuteCommand executeCommand = new CalExecuteCommand();
    executeCommand.resetFactoryDefaults(this.unitAddress, toSerialBytes());
    executeCommand.attach(session, network);
    logEvent(this.signature, "Sending CAL EXECUTE command for Reset factory default operation.");
    executeCommand.send();
    if (!executeCommand.isComplete() || executeCommand.isNegativeAck()) {
      return false;
    }
    byte executeStatus = (byte)CalExtendedCommand.firstByte(executeCommand.getGroupHex());
    if (executeStatus == 0) {
      return true;
    }
    if (executeStatus == 1)
    {
      CalPollCommand pollCommand = new CalPollCommand();
      pollCommand.setTarget(CalExecuteCommand.firstByte(executeCommand.getTagHex()), CalExecuteCommand.firstByte(executeCommand.getDataHex3()), CalExecuteCommand.firstByte(executeCommand.getDataHex4()));
      
      pollCommand.attach(session, network);
      try
      {
        pollCommand.setInitialDelay(0L);
        pollCommand.setTimeout(10000L);
        pollCommand.setPollInterval(500L);
      }
      catch (CBusCommandException configException)
      {
        throw new CBusCommandException("Invalid configuration of Poll command.");
      }
      try
      {
        logEvent(this.signature, "Starting CAL POLL command for getting the status of Reset factory default operation.");
        
        pollCommand.pollUntilDone();
      }
      catch (CBusCommandException pollException)
      {
        throw new CBusCommandException("Error occurred when getting the status of Reset factory default operation.");
      }
      // The error message quotes the whole group string of the poll reply, not only the first byte
      // that was tested.
      String pollResponse = pollCommand.getGroupHex();
      if (0 == (byte)CalPollCommand.firstByte(pollResponse)) {
        return true;
      }
      throw new CBusCommandException("An unexpected status code is returned from POLL command. Status code: " + pollResponse);
    }
    if (executeStatus == 2) {
      throw new CBusCommandException("The device is busy.");
    }
    throw new CBusCommandException("An unexpected status code is returned from EXECUTE command." + "Status code=" + ByteStringUtil.toHexByte(executeStatus & 0xFF));
  }
  
  // Bridges for the exposer classes, which cannot call the private operations directly.
  static boolean invokeSetPowerSupply(CBus3DinDigDimmerUnit unit, AccessSession session, CBusBaseNetwork network, boolean enable)
    throws CBusCommandException
  {
    return unit.setPowerSupply(session, network, enable);
  }
  
  /**
   * Exceptions from the test reach the handler unchanged, and the handler turns them into a failed
   * result carrying the exception's message.
   */
  static boolean invokeTestDimmerChannelConduction(CBus3DinDigDimmerUnit unit, AccessSession session, CBusBaseNetwork network, int channel, int duration)
    throws CBusCommandException
  {
    return unit.testDimmerChannelConduction(session, network, channel, duration);
  }
  
  /**
   * Takes nothing from the handler's tokenizer; the reset uses only the unit's address and the
   * value of toSerialBytes().
   */
  static boolean invokeResetFactoryDefault(CBus3DinDigDimmerUnit unit, AccessSession session, CBusBaseNetwork network)
    throws CBusCommandException
  {
    return unit.resetFactoryDefault(session, network);
  }
}
