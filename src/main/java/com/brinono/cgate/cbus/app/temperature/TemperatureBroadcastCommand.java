/*
 * Implements the console command that sends a temperature to one or more temperature groups.
 * runCommand parses a group address, a Celsius value limited to 0..63.75 and an optional force
 * word. It then calls TemperatureGroup.setTemperature for each matched group, writing a result
 * code into the response for each one.
 */
package com.brinono.cgate.cbus.app.temperature;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.Enumeration;
import java.util.StringTokenizer;

import unnamed.AccessLevel;
import unnamed.ManagedObject;
import unnamed.AddressMatchSet;

class TemperatureBroadcastCommand extends Command
{
  public TemperatureBroadcastCommand()
  {
    // Sets the access level required to run this command.
    accessControl = new AccessLevel(3);
    setDescription("Broadcast a temperature value to the given temperature group");
    String st[] = {
                    "syntax: TEMPERATURE BROADCAST <temp-group-id> <celsius-value>",
                    "Set the value of the given temperature group to the given value",
                    "<temp-group-id> must resolve to a CBus Temperature Group.",
                    "<value> is a temperature value in degrees celsius (0 - 63.75).",
                  };
    setHelpText(st);
  }

  @Override
  protected boolean runCommand(AccessContext rx,  StringTokenizer  args,  Response response)
  {
    boolean force;
    AddressMatchSet olr;
    String value;

    try
    {
      // Resolves the address through the application's validateAddress, with creation allowed, so
      // an unknown group number can produce a new group.
      olr = this.argAsObjects(nextArg(args), response, "<temp-group-id>",
          rx, true, null);
      // The range-checked float is turned back into a string because setTemperature parses and
      // scales it itself.
      value = String.valueOf(this.argAsFloat(nextArg(args), response, "<value>", 0, 63.75f));
      force = this.argEqualsConstant(nextArg(args), response, "[force]", "force", true);
      noMoreArgs(args, response);
    }
    catch (Command.ArgException e)
    {
      // The arg helpers are passed the response, and returning here leaves whatever they wrote
      // there.
      return false;
    }
   
    Enumeration x = olr.matches.elements();
    ManagedObject netObj;
    while (x.hasMoreElements())
    {
      netObj = (ManagedObject)x.nextElement();
      // A matched object that is not a temperature group gets code 402 with its description
      // instead of a send.
      if (netObj instanceof TemperatureGroup)
      {
        TemperatureGroup tmb = (TemperatureGroup)netObj;
        try
        {
          tmb.setTemperature(value, response.createInfo(), force);
          this.ok(response);
        }
        catch (MethodParameterException e)
        {
          // Parameter failures map to 405 and other method failures to 408, each carrying the
          // object's description and the exception message.
          response.setResponse(405,
           netObj.signature.getDescription() + " (" + e.getMessage() + ")");
        }
        catch (MethodException e)
        {
          response.setResponse(408,
           netObj.signature.getDescription() + " (" + e.getMessage() + ")");
        }
      }
      else
      {
        response.setResponse(402, netObj.signature.getDescription());
      }
    }
    return false;
  }
}
