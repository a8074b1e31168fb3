/*
 * Implements TRIGGER INDICATORKILL. It resolves one group argument, rejects any extra arguments,
 * and invokes TriggerIndicatorKill on every matched object, passing the remaining tokenizer
 * through. Each object's outcome is written to the response as a code plus its path. The code is
 * 200 for a completed result and 408 for an incomplete one or a MethodException. It is 420, 402 or
 * 405 for security, not-found and parameter errors. runCommand returns false on every path.
 */
package com.brinono.cgate.cbus.app.triggercontrol;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodParameterException;
import com.brinono.cgate.sys.expose.MethodSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

import unnamed.AccessLevel;
import unnamed.AddressMatchSet;
import unnamed.ClockFixListener;
import unnamed.ManagedObject;
import unnamed.MethodResult;

class TriggerIndicatorKillCommand
  extends Command
{
  public TriggerIndicatorKillCommand()
  {
    this.accessControl = new AccessLevel(3);
    setDescription("Send a trigger indicator-kill command to the network");
    setHelpText(new String[] { "syntax: TRIGGER INDICATORKILL <group>", "Sends an Indicator Kill message to the Trigger Control group.", "<group> must resolve to a CBus Trigger Control Application group." });
  }
  
  @Override
  protected boolean runCommand(AccessContext paramAccessContext, StringTokenizer paramStringTokenizer, Response paramResponse)
  {
    try
    {
      // Unlike the other trigger commands, this one passes "auto" rather than null as the last
      // argument to argAsObjects.
      AddressMatchSet localAddressMatchSet = argAsObjects(nextArg(paramStringTokenizer), paramResponse, "<group>", paramAccessContext, true, "auto");
      noMoreArgs(paramStringTokenizer, paramResponse);
      Enumeration localEnumeration = localAddressMatchSet.matches.elements();
      while (localEnumeration.hasMoreElements())
      {
        ManagedObject localManagedObject = (ManagedObject)localEnumeration.nextElement();
        try
        {
          // The tokenizer is handed on after noMoreArgs, and the indicator-kill handler never
          // reads it.
          MethodResult localMethodResult = localManagedObject.invokeMethod("TriggerIndicatorKill", paramAccessContext, paramStringTokenizer, new ClockFixListener(paramResponse));
          if (localMethodResult.completed) {
            paramResponse.setResponse(200, localManagedObject.signature.getPath());
          } else {
            paramResponse.setResponse(408, localManagedObject.signature.getPath());
          }
        }
        catch (MethodSecurityException localMethodSecurityException)
        {
          paramResponse.setResponse(420, localManagedObject.signature.getPath() + " (" + localMethodSecurityException.getMessage() + ")");
        }
        catch (MethodNotFoundException localMethodNotFoundException)
        {
          paramResponse.setResponse(402, localManagedObject.signature.getPath() + " (" + localMethodNotFoundException.getMessage() + ")");
        }
        catch (MethodParameterException localMethodParameterException)
        {
          paramResponse.setResponse(405, localManagedObject.signature.getPath() + " (" + localMethodParameterException.getMessage() + ")");
        }
        catch (MethodException localMethodException)
        {
          paramResponse.setResponse(408, localManagedObject.signature.getPath() + " (" + localMethodException.getMessage() + ")");
        }
      }
    }
    catch (Command.ArgException localArgException)
    {
      return false;
    }
    return false;
  }
  
  /**
   * Returns true unconditionally and reads no state.
   */
  private static boolean isAvailable()
  {
    return true;
  }
}
