package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodParameterException;
import com.brinono.cgate.sys.expose.MethodSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * "DO" command handling. Sends the specified method invocation to the known
 * object. Arguments are checked by the receiving
 * {@link ManagedObject managed object}, and not by this command.
 */
public final class DoCommand extends Command
{

	public DoCommand()
	{
		super();
		// Level 3 access is required to run DO.
		super.accessControl = new AccessLevel(3);

		String text[] =
		{
			"syntax: DO <object-id> <param-name> [<args>]",
			"Run the method given in <param-name> on the object",
			"<object-id> with argument(s) <args>",
			"<object-id> is a network, group, unit, or system entity",
			"<param-name> is a named parameter.",
			"<args> are one or more optional arguments (method dependent).",
		};
		super.setHelpText(text);

	}  // end normal constructor

	/**
	 * Refer {@link Command#runCommand} for details.
	 */
	@Override
	protected final boolean runCommand(AccessContext context, StringTokenizer args, Response r)
	{
		AddressResolver colAddresses = new AddressResolver();
		// One listener is made per command and shared by every entity invoked below.
		ClockFixListener clockFixer = new ClockFixListener(r);
		AddressMatchSet addrSet = null;
		MethodResult result = null;

		String entityAddress = null;
		String methodName = null;

		/* Value returned on every path */
		boolean argReverse = false;

		/* Gather arguments string from the command line. */
		if ( (entityAddress = nextArg(args)) == null)
		{
			// Both the object address and the method name are required; a missing one gives a
			// syntax error.
			syntaxError(r);
			return argReverse;
		}
		if ( (methodName = nextArg(args)) == null)
		{
			syntaxError(r);
			return argReverse;
		}

		/*
		 * Find the requested objects
		 */
		try
		{
			addrSet = colAddresses.resolve(context.getAddressBase(), entityAddress, false, null);
		}
		catch (AddressSyntaxException ase)
		{
			r.setResponse(400, ase.getMessage());
			return argReverse;
		}
		catch (DoesNotExistException dnee)
		{
			r.setResponse(401, entityAddress + " (" + dnee.getMessage() + ")");
			return argReverse;
		}
		catch (AddressParseException ape)
		{
			r.setResponse(401, entityAddress + " (" + ape.getMessage() + ")");
			return argReverse;
		}
		// A valid address that matches no objects is reported as 401 with no text.
		if (addrSet.matches.size() <= 0)
		{
			r.setResponse(401, null);
			return argReverse;
		}

		/*
		 * Multiple objects may have been resolved from the address; each one
		 * gets its own response, and an error on one does not stop the others.
		 */

		StringBuilder restArgs = new StringBuilder();
		while (args.hasMoreTokens())
		{
			restArgs.append(args.nextToken()).append('\0');
		}

		Enumeration e = addrSet.matches.elements();
		while (e.hasMoreElements())
		{

			ManagedObject anEntity = (ManagedObject) e.nextElement();
			// A method name of "?" lists the object's method names with code 300 instead of
			// invoking anything.
			if (methodName.equals("?"))
			{
				r.setResponseWithSignature(
					300,
					anEntity.signature,
					"Methods="+anEntity.getMethodNames());
				continue;
			}

			try
			{
				// The tokens left in args after the method name are passed on unparsed as the
				// method's arguments, in a fresh tokenizer for each object.
				result = anEntity.invokeMethod(methodName, context,
					new StringTokenizer(restArgs.toString(), "\0"), clockFixer);
				if (result.completed)
				{
					r.setResponseWithSignature(
						202, anEntity.signature,
						anEntity.signature.getAddress());
				}
				else
				{
					/*
					 * Failure in method processing. The first message of the result,
					 * if any, is inserted in the error response.
					 */
					Object failureExplaination = "";
					// With no messages the reason is empty, giving e.g. "<address> ()".
					if (!(result.messages.isEmpty()))
					{
						failureExplaination = result.messages.get(0);
					}
					r.setResponseWithSignature(
						408, anEntity.signature,
						anEntity.signature.getAddress() + " ("+failureExplaination+")");
				}
			}
			catch (MethodSecurityException mse)
			{
				// Each failure is reported against this entity only, and the loop goes on to the
				// next match.
				r.setResponse(420, anEntity.signature.getAddress() +
							  " ("+mse.getMessage()+")");
			}
			catch (MethodNotFoundException mnf)
			{
				r.setResponse(402, anEntity.signature.getAddress() +
							  " ("+mnf.getMessage()+")");
			}
			catch (MethodParameterException mpe)
			{
				r.setResponse(405, anEntity.signature.getAddress() +
							  " ("+mpe.getMessage()+")");
			}
			catch (MethodException me)
			{
				/*
				 * Handles all other exceptions.
				 */
				r.setResponse(408, anEntity.signature.getAddress() +
							  " ("+me.getMessage() +")");
			}  // end method processing try-catch

		}  // end entity loop

		// DO returns false on every path, success or failure.
		return argReverse;
	}  // end runCommand

}  // end DoCommand
