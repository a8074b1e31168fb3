/*
 * Implements the ENABLE REMOVE console command at access level 3: it resolves one object id to its
 * matching objects, invokes EnableRemove on each and sets a response code per object.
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

class EnableRemoveCommand extends Command{

	public EnableRemoveCommand() {
		super();
		accessControl = new AccessLevel(3);
		setDescription("Remove any reference to this network variable");
		setHelpText(new String[] {
		        "syntax: ENABLE REMOVE <object-id>",
		        "Remove this enable network variable, and purge and on-disk saved value.",
		        "<object-id> must resolve to a CBus Enable Network Variable.",
		      });
	}
	
	@Override
	protected boolean runCommand(AccessContext context,
            StringTokenizer t,
            Response response)
	{
		AddressMatchSet objectSet;
		try {
			// Exactly one argument is accepted; parse problems are already reported through
			// response, so the command just returns.
			String objectIdString    = nextArg(t);
			objectSet      = argAsObjects
			(objectIdString, response,"<object-id>",
			   context,false, null);
			noMoreArgs(t, response);
			} catch(Command.ArgException ae) {
			return false;
		}
		ManagedObject obj;
		for(Enumeration e = objectSet.matches.elements(); e.hasMoreElements();)
		{
		  obj = (ManagedObject)e.nextElement();
		  try
		  { MethodResult res = obj.invokeMethod("EnableRemove", context, t, new ClockFixListener(response));
		    if (res.completed)
		      response.setResponse(200, obj.signature.getAddress());
		    else
		      response.setResponse(408, obj.signature.getAddress());
		  }
		  catch(MethodSecurityException _ex)
		  {
		    // 420 is a security refusal, 402 a missing method and 405 a bad parameter, each with
		    // the exception message after the address.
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
