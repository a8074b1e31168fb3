/*
 * Implements TRIGGER MAX. It resolves one group argument, rejects any extra arguments, and invokes
 * TriggerMax on every matched object. Each object's outcome is written to the response with its
 * path. The code is 200 when completed and 408 when incomplete or on a MethodException. It is 420,
 * 402 or 405 for security, not-found and parameter errors. runCommand returns false on every path.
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

class TriggerMaxCommand
  extends Command
{
  public TriggerMaxCommand()
  {
    this.accessControl = new AccessLevel(3);
    setDescription("Send a trigger max command to the network");
    setHelpText(new String[] { "syntax: TRIGGER MAX <group>", "Sends a TRIGGER MAX  message to the object.", "<group> must resolve to a CBus Trigger Group." });
  }
  
  @Override
  protected boolean runCommand(AccessContext paramAccessContext, StringTokenizer paramStringTokenizer, Response paramResponse)
  {
    try
    {
      // The fourth argument asks argAsObjects for true and the last argument is null, matching the
      // EVENT and MIN commands.
      AddressMatchSet localAddressMatchSet = argAsObjects(nextArg(paramStringTokenizer), paramResponse, "<group>", paramAccessContext, true, null);
      noMoreArgs(paramStringTokenizer, paramResponse);
      Enumeration localEnumeration = localAddressMatchSet.matches.elements();
      while (localEnumeration.hasMoreElements())
      {
        ManagedObject localManagedObject = (ManagedObject)localEnumeration.nextElement();
        try
        {
          // The tokenizer is passed on after noMoreArgs, and the max handler never reads it. A
          // group outside state 3 makes that handler throw, which gives 408 here.
          MethodResult localMethodResult = localManagedObject.invokeMethod("TriggerMax", paramAccessContext, paramStringTokenizer, new ClockFixListener(paramResponse));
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
