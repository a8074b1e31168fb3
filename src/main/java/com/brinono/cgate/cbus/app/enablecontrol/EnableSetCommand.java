/*
 * Implements the ENABLE SET console command at access level 3. It resolves an object id, takes a
 * value and an optional FORCE word, and invokes EnableSet on each matched object with both rebuilt
 * as one argument string, setting a response code per object.
 */
package com.brinono.cgate.cbus.app.enablecontrol;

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

class EnableSetCommand extends Command{
	public EnableSetCommand() {
		super();
		accessControl = new AccessLevel(3);
		setDescription("Set an enable variable to the given value");
		setHelpText(new String[] {
	        "syntax: ENABLE SET <object-id> <value> [FORCE]",
	        "Set the value of the given enable network variable to the given value",
	        "<object-id> must resolve to a CBus Enable Network Variable.",
	        "<value> is a value from 0 through 255, or a level tag",
	        "FORCE issues the message regardless of network state.",
	      });
	}
	
	@Override
	protected boolean runCommand(AccessContext context,
            StringTokenizer t,
            Response response)
	{
		AddressMatchSet objectSet;
		String objectIdString;
		String valuetString;
		boolean forceOption;
		try {
			// Arguments are read in order: object id, value, then the optional force word; an
			// extra token is refused by noMoreArgs, and parse problems are already reported
			// through response.
			objectIdString    = nextArg(t);
			objectSet      = argAsObjects
			(objectIdString, response,"<object-id>",
			   context,true, null);
			valuetString = argAsString(nextArg(t), response, "<value>");
			forceOption = argEqualsConstant(nextArg(t), response, "[force]", "force", true);
			noMoreArgs(t, response);
			} catch(Command.ArgException ae) {
			return false;
		}
		ManagedObject obj;
		for(Enumeration e = objectSet.matches.elements(); e.hasMoreElements();)
		{
		  obj = (ManagedObject)e.nextElement();
		  // For a value of 128 with FORCE this gives "128 force", without it just "128"; the value
		  // stays text so a level tag is passed on unchanged.
		  String methodArgs = "" + valuetString;
		  if (forceOption)
		    methodArgs += " force";
		  try
		  { MethodResult res = obj.invokeMethodWithArgs("EnableSet", context, methodArgs, new ClockFixListener(response));
		    if (res.completed)
		      response.setResponse(200, obj.signature.getAddress());
		    else
		      response.setResponse(408, obj.signature.getAddress());
		  }
		  catch(MethodSecurityException _ex)
		  {
		    response.setResponse(420, obj.signature.getAddress() + " (" + _ex.getMessage() + ")");
		  }
		  catch(MethodNotFoundException _ex)
		  {
		    response.setResponse(402, obj.signature.getAddress() + " (" + _ex.getMessage() + ")");
		  }
		  catch(MethodParameterException _ex)
		  {
		    response.setResponse(405, obj.signature.getAddress() + " (" + _ex.getMessage() + ")");
		  }
		  catch(MethodException _ex)
		  {
		    response.setResponse(408, obj.signature.getAddress() + " (" + _ex.getMessage() + ")");
		  }
		}


		// Returns false on every path, after any per-object responses have been set.
		return false;
	}

}
