/*
 * Models one trigger group as a network variable and registers four callable functions:
 * TriggerEvent, TriggerIndicatorKill, TriggerMax and TriggerMin. The inner handler class behind
 * each function parses the caller's tokens and calls the matching send method. Each send method
 * builds a command and attaches it to a context taken from the caller's CommandResult and to the
 * application's network. It then targets the application's unit address and this group's index and
 * sends it. Send failures go to the application through onCommandFailed. sendAction is separate
 * from sending: it stores a value, sets state 3 and logs a classified action.
 */
package com.brinono.cgate.cbus.app.triggercontrol;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.StringTokenizer;

import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.CBusNetVar;
import unnamed.CommandResult;
import unnamed.ExposedFunction;
import unnamed.ExposedCommandHandler;
import unnamed.ClockFixListener;
import unnamed.MethodResult;
import unnamed.TraceLog;

public class CBusTriggerGroup
  extends CBusNetVar
{
  /**
   * Each function is kept in its own field and is also added to the inherited methods list in the
   * constructor.
   */
  private ExposedFunction triggerEventMethod;
  private ExposedFunction triggerIndicatorKillMethod;
  private ExposedFunction triggerMaxMethod;
  private ExposedFunction triggerMinMethod;
  
  /**
   * Creates each function with 3 as its third argument and a fresh handler instance, and names the
   * signature only after all four are registered.
   */
  public CBusTriggerGroup(int paramInt, CBusApplication paramCBusApplication2)
  {
    super(paramInt, paramCBusApplication2);
    this.triggerEventMethod = new ExposedFunction("TriggerEvent", "Send a trigger event to this trigger group", 3, new TriggerEventMethodExposer());
    this.methods.add(this.triggerEventMethod);
    this.triggerIndicatorKillMethod = new ExposedFunction("TriggerIndicatorKill", "Send an indicator kill to this trigger group", 3, new TriggerIndicatorKillMethodExposer());
    this.methods.add(this.triggerIndicatorKillMethod);
    this.triggerMaxMethod = new ExposedFunction("TriggerMax", "Send a trigger max to this trigger group", 3, new TriggerMaxMethodExposer());
    this.methods.add(this.triggerMaxMethod);
    this.triggerMinMethod = new ExposedFunction("TriggerMin", "Send a trigger min to this trigger group", 3, new TriggerMinMethodExposer());
    this.methods.add(this.triggerMinMethod);
    this.signature.setName(paramInt, paramCBusApplication2, false);
  }
  
  /**
   * Sends nothing on the network. It stores paramInt2 as the value, forces state 3, classifies
   * paramInt1 into a trace label and detail text, and passes both to TraceLog and to an info log
   * line.
   */
  public final void sendAction(int paramInt1, int paramInt2, int paramInt3, CommandResult paramCommandResult)
  {
    // A negative paramInt2 leaves the stored value unchanged, but it is still printed in the log
    // line.
    if (paramInt2 >= 0) {
      setValue(paramInt2);
    }
    setState(3);
    // Only the event branch sets this flag, which is the first argument to TraceLog.record.
    boolean bool = false;
    String str2;
    String str1;
    // The exact codes 1, 121 and 9 get empty detail text, while event and unknown carry paramInt2
    // as text.
    if (paramInt1 == 1)
    {
      str2 = "min";
      str1 = "";
    }
    else if (paramInt1 == 121)
    {
      str2 = "max";
      str1 = "";
    }
    else if (paramInt1 == 9)
    {
      str2 = "indicatorkill";
      str1 = "";
    }
    else if ((paramInt1 & 0x17) == 2)
    {
      // This branch is taken when the 0x17 mask leaves only bit 1 set, so bit 3 and bits 5 and up
      // are ignored. For example, 2 and 10 both give event, while 18 keeps bit 4 and falls to
      // unknown.
      str2 = "event";
      str1 = Integer.toString(paramInt2);
      bool = true;
    }
    else
    {
      str2 = "unknown";
      str1 = Integer.toString(paramInt2);
    }
    TraceLog.record(bool, this.application.getLabel(), str2, this.signature, str1, paramInt3, paramCommandResult);
    // Example: an event with paramInt2 10 from unit 5 logs "event action=10 sourceUnit=5". When a
    // result is given, its describe() text is appended directly after it.
    String str3 = str2 + " action=" + Integer.toString(paramInt2) + " sourceUnit=" + Integer.toString(paramInt3);
    if (paramCommandResult != null) {
      str3 = str3 + paramCommandResult.describe();
    }
    logInfo(str3);
  }
  
  /**
   * Returns false without sending unless the group is in state 3. Otherwise it builds a max
   * command for this group's index on the application's unit address and returns true once send()
   * completes without a CBusCommandException.
   */
  private boolean sendMax(CommandResult paramCommandResult)
  {
    if (!isState(3)) {
      return false;
    }
    CBusTriggerMaxCommand localCBusTriggerMaxCommand = new CBusTriggerMaxCommand(paramCommandResult);
    localCBusTriggerMaxCommand.attach(contextFromMessage(paramCommandResult), this.application.getNetwork());
    localCBusTriggerMaxCommand.setTarget(this.application.getUnitAddress(), this.index);
    try
    {
      localCBusTriggerMaxCommand.send();
      return true;
    }
    catch (CBusCommandException localCBusCommandException)
    {
      // The failure message goes to the application together with the caller's result, then the
      // exception's own report() runs, and the method returns false.
      this.application.onCommandFailed(localCBusCommandException.getMessage(), paramCommandResult);
      localCBusCommandException.report();
    }
    return false;
  }
  
  /**
   * Follows the same steps as sendMax, but with a min command.
   */
  private boolean sendMin(CommandResult paramCommandResult)
  {
    if (!isState(3)) {
      return false;
    }
    CBusTriggerMinCommand localCBusTriggerMinCommand = new CBusTriggerMinCommand(paramCommandResult);
    localCBusTriggerMinCommand.attach(contextFromMessage(paramCommandResult), this.application.getNetwork());
    localCBusTriggerMinCommand.setTarget(this.application.getUnitAddress(), this.index);
    try
    {
      localCBusTriggerMinCommand.send();
      return true;
    }
    catch (CBusCommandException localCBusCommandException)
    {
      this.application.onCommandFailed(localCBusCommandException.getMessage(), paramCommandResult);
      localCBusCommandException.report();
    }
    return false;
  }
  
  /**
   * A true paramBoolean lets the event go out even when the group is not in state 3. paramInt is
   * the action value, set as the command's target after the unit address and index.
   */
  public final boolean sendEvent(int paramInt, boolean paramBoolean, CommandResult paramCommandResult)
  {
    if ((!isState(3)) && (!paramBoolean)) {
      return false;
    }
    CBusTriggerEventCommand localCBusTriggerEventCommand = new CBusTriggerEventCommand(paramCommandResult);
    localCBusTriggerEventCommand.attach(contextFromMessage(paramCommandResult), this.application.getNetwork());
    localCBusTriggerEventCommand.setTarget(this.application.getUnitAddress(), this.index, paramInt);
    try
    {
      localCBusTriggerEventCommand.send();
      return true;
    }
    catch (CBusCommandException localCBusCommandException)
    {
      // On a send failure the application is notified and false is returned.
      this.application.onCommandFailed(localCBusCommandException.getMessage(), paramCommandResult);
    }
    return false;
  }
  
  /**
   * Follows the same steps as sendMax, but with an indicator-kill command.
   */
  public final boolean sendIndicatorKill(CommandResult paramCommandResult)
  {
    if (!isState(3)) {
      return false;
    }
    CBusTriggerIndicatorKillCommand localCBusTriggerIndicatorKillCommand = new CBusTriggerIndicatorKillCommand(paramCommandResult);
    localCBusTriggerIndicatorKillCommand.attach(contextFromMessage(paramCommandResult), this.application.getNetwork());
    localCBusTriggerIndicatorKillCommand.setTarget(this.application.getUnitAddress(), this.index);
    try
    {
      localCBusTriggerIndicatorKillCommand.send();
      return true;
    }
    catch (CBusCommandException localCBusCommandException)
    {
      this.application.onCommandFailed(localCBusCommandException.getMessage(), paramCommandResult);
      localCBusCommandException.report();
    }
    return false;
  }
  
  /**
   * Consumes one token and turns it into an action number. A numeric token goes through
   * AddressResolver.parseNumber, and any other token is resolved as a level tag by the network's
   * project against this group's address. A missing token and every failed lookup surface as
   * MethodParameterException.
   */
  private int parseAction(StringTokenizer paramStringTokenizer)
    throws MethodParameterException
  {
    if (!paramStringTokenizer.hasMoreTokens()) {
      throw new MethodParameterException("Action selector missing");
    }
    String str = paramStringTokenizer.nextToken();
    int i = 0;
    try
    {
      i = AddressResolver.parseNumber(str);
    }
    catch (NumberFormatException localNumberFormatException1)
    {
      // not a number: try to resolve it as a level tag of the project
      CBusBaseNetwork localCBusBaseNetwork = this.application.getNetwork();
      // With no network there is no project to resolve a tag from, so the token is rejected.
      if (localCBusBaseNetwork == null) {
        throw new MethodParameterException("Bad value for action selector");
      }
      Project localProject = localCBusBaseNetwork.project;
      // With a network but no project, an unparseable token is rejected.
      if (localProject == null) {
        throw new MethodParameterException("Bad value for action selector");
      }
      if (localProject != null) {
        try
        {
          // If resolveLevelTag throws NumberFormatException, it becomes the same parameter error.
          i = localProject.resolveLevelTag(str, this.signature.getAddress());
        }
        catch (NumberFormatException localNumberFormatException2)
        {
          throw new MethodParameterException("Bad value for action selector");
        }
      }
    }
    return i;
  }
  
  /**
   * Handles TriggerEvent, and its isAvailable follows the network's isOk().
   */
  private class TriggerEventMethodExposer
    extends ExposedCommandHandler
  {
    private TriggerEventMethodExposer() {}
    
    public boolean isAvailable()
    {
      return CBusTriggerGroup.this.application.getNetwork().isOk();
    }
    
    /**
     * Expects an action selector and then an optional second token. Only "force", in any case,
     * sets the force flag; any other second token is consumed and ignored. Example: "10 FORCE"
     * sends action 10 even outside state 3, while "10 now" outside state 3 makes sendEvent return
     * false, which becomes a MethodException.
     */
    public MethodResult invoke(StringTokenizer paramStringTokenizer, ClockFixListener paramClockFixListener)
      throws MethodException, MethodParameterException
    {
      CommandResult paramCommandResult = paramClockFixListener.getCommandResult();
      int i = CBusTriggerGroup.this.parseAction(paramStringTokenizer);
      boolean bool = false;
      if ((paramStringTokenizer.hasMoreTokens()) && (paramStringTokenizer.nextToken().equalsIgnoreCase("force"))) {
        bool = true;
      }
      if (!CBusTriggerGroup.this.sendEvent(i, bool, paramCommandResult)) {
        throw new MethodException("event command failed");
      }
      return new MethodResult(true);
    }
  }
  
  /**
   * Handles TriggerIndicatorKill. Its availability follows the network's isOk(), and it never
   * reads the tokens passed in.
   */
  private class TriggerIndicatorKillMethodExposer
    extends ExposedCommandHandler
  {
    private TriggerIndicatorKillMethodExposer() {}
    
    public boolean isAvailable()
    {
      return CBusTriggerGroup.this.application.getNetwork().isOk();
    }
    
    public MethodResult invoke(StringTokenizer paramStringTokenizer, ClockFixListener paramClockFixListener)
      throws MethodException, MethodParameterException
    {
      CommandResult paramCommandResult = paramClockFixListener.getCommandResult();
      if (!CBusTriggerGroup.this.sendIndicatorKill(paramCommandResult)) {
        throw new MethodException("indicator kill command failed");
      }
      return new MethodResult(true);
    }
  }

  /**
   * Handles the TriggerMax method; it takes no arguments.
   */
  private class TriggerMaxMethodExposer
    extends ExposedCommandHandler
  {
    private TriggerMaxMethodExposer() {}
    
    /**
     * A false return from sendMax, as when the group is not in state 3, becomes a MethodException.
     */
    public MethodResult invoke(StringTokenizer paramStringTokenizer, ClockFixListener paramClockFixListener)
      throws MethodException
    {
      if (!CBusTriggerGroup.this.sendMax(paramClockFixListener.getCommandResult())) {
        throw new MethodException("max command failed");
      }
      return new MethodResult(true);
    }
  }
  
  /**
   * Handles the TriggerMin method; it takes no arguments.
   */
  private class TriggerMinMethodExposer
    extends ExposedCommandHandler
  {
    private TriggerMinMethodExposer() {}
    
    public MethodResult invoke(StringTokenizer paramStringTokenizer, ClockFixListener paramClockFixListener)
      throws MethodException
    {
      // A false return from sendMin, as when the group is not in state 3, becomes a
      // MethodException.
      if (!CBusTriggerGroup.this.sendMin(paramClockFixListener.getCommandResult())) {
        throw new MethodException("min command failed");
      }
      return new MethodResult(true);
    }
  }
}
