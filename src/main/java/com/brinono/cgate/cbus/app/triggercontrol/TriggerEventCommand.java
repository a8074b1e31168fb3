/*
 * Implements the TRIGGER EVENT console command. It reads an object id, an action selector and an
 * optional force word, joins the selector and force word into one argument string, and calls
 * TriggerEvent on every object the id matches. Each call's outcome is written to the response as a
 * code plus the object's path. The code is 200 when the result completed and 408 when it did not
 * or a MethodException was raised. It is 420, 402 or 405 for security, not-found and parameter
 * errors. runCommand returns false on every path, including argument errors.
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

class TriggerEventCommand
  extends Command
{
  public TriggerEventCommand()
  {
    this.accessControl = new AccessLevel(3);
    setDescription("Send a trigger event command to the network");
    setHelpText(new String[] { "syntax: TRIGGER EVENT <object-id> <action-selector> [FORCE]", "Sends an on message to the object.", "<object-id> must resolve to a CBus Trigger Group.", "<action-selector> is a value from 0 through 255, or a level tag", "FORCE issues the message regardless of network state." });
  }
  
  @Override
  protected boolean runCommand(AccessContext paramAccessContext, StringTokenizer paramStringTokenizer, Response paramResponse)
  {
    try
    {
      // This constant is both matched against the third argument and appended when the argument
      // string is rebuilt.
      String str = "force";
      AddressMatchSet localAddressMatchSet = argAsObjects(nextArg(paramStringTokenizer), paramResponse, "<object-id>", paramAccessContext, true, null);
      String str1 = argAsString(nextArg(paramStringTokenizer), paramResponse, "<action-selector>");
      boolean bool = argEqualsConstant(nextArg(paramStringTokenizer), paramResponse, "[force]", str, true);
      noMoreArgs(paramStringTokenizer, paramResponse);
      Enumeration localEnumeration = localAddressMatchSet.matches.elements();
      while (localEnumeration.hasMoreElements())
      {
        ManagedObject localManagedObject = (ManagedObject)localEnumeration.nextElement();
        // Example: selector "10" with force gives "10 force", which the TriggerEvent handler
        // splits back into action 10 and the force flag. The selector stays unparsed here, so any
        // level tag is resolved by that handler.
        String str2 = "";
        str2 = str2 + str1;
        if (bool) {
          str2 = str2 + " " + str;
        }
        try
        {
          // The listener wraps the response, and the invoked handler takes its CommandResult from
          // it.
          MethodResult localMethodResult = localManagedObject.invokeMethodWithArgs("TriggerEvent", paramAccessContext, str2, new ClockFixListener(paramResponse));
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
}
