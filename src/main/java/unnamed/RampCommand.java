package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodParameterException;
import com.brinono.cgate.sys.expose.MethodSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * RAMP command handling. Sends a CBus "RAMP" message to a group
 * using a specified level and time. 
 * 
 * The level ranges between 0 and 255.
 * The time should be expressed as a number of seconds followed by an 's' or in
 * minutes followed by an 'm'.
 */
public class RampCommand extends Command
{

	/**
	 * The normal constructor - creates a command with access
	 * level '3' and with some helpful text.
	 */
	public RampCommand()
	{
		super();
		// Level 3 access is required to run RAMP.
		super.accessControl = new AccessLevel(3);

		String text[] =
		{
			"syntax: RAMP <object-id> <ramp level> <time> [FORCE]",
			"Sends a ramp message to the specified object, ramping to the <level> in the <time>",
			"<object-id> must resolve to a CBus Group or other object that can be ramped.",
			"<level> is between 0 and 255",
			"<time> is a number of seconds follwed by 's' or a number of",
			"minutes followed by 'm'.",
			"FORCE issues the message regardless of network state."
		};
		super.setHelpText(text);

	}  // end normal constructor

	/**
	 * Refer {@link Command#runCommand} for details.
	 * This implementation contains the following algorithm.<ul>
	 * <li>1) Successfully parse the command request</li>
	 * <li>2) Resolve the required objects</li>
	 * <li>3) Invoke the "Ramp" method on each object</li>
	 * <li>4) Report the result for each object</li>
	 * </ul>
	 *
	 * @param context The {@link AccessContext AccessContext} to user
	 * @param args The {@link java.util.StringTokenizer StringTokenizer}
	 * 			tokenized command string.
	 * @param r The {@link Response Response} for the client.
	 * @return false in this case.
	 */
	@Override
	protected boolean runCommand(AccessContext context, StringTokenizer args, Response r)
	{

		AddressMatchSet addrSet = null;
		String level;
		// The time stays "0" when only the level is given.
		String time = "0";
		boolean force = false;

		/*
		 * This stage successfully parses the request
		 */
		try
		{
			addrSet = argAsObjects(nextArg(args), r, "<object-id>",
						context, true, "auto");

			level = argAsString(nextArg(args), r, "<level>");

			// The token after the level is either FORCE or the time: "RAMP <id> 128 force" keeps
			// time "0", while "RAMP <id> 128 4s force" sets both.
			String arg2 = nextArg(args);
			if (arg2 != null)
			{
				force = argEqualsConstant(arg2, r, "[force]", "force", false);
				if (!force)
				{
					time = argAsString(arg2, r, "<time>");
					String arg3 = nextArg(args);
					// FORCE is only looked for after a time.
					force = argEqualsConstant(arg3, r, "[force]", "force", true);
				}
			}
			noMoreArgs(args, r);
		}
		catch (ArgException ae)
		{
			return false;
		}

		Enumeration e = addrSet.matches.elements();
		while (e.hasMoreElements())
		{
			ManagedObject anEntity = (ManagedObject) e.nextElement();
			// Level and time are passed on as text without checks here, e.g. "128 4s force"; a
			// MethodParameterException from Ramp is reported as 405.
			String methodArgs = "" + level + " " + time;
			if (force)
			{
				methodArgs = methodArgs + " force";
			}
			try
			{
				// A new ClockFixListener is made for each entity.
				MethodResult result = anEntity.invokeMethodWithArgs("Ramp", context, methodArgs, new ClockFixListener(r));
				if (result.completed)
				{
					// Success replies with 200 and the address; a result that did not complete
					// gives 408 with no reason.
					r.setResponse(200, anEntity.signature.getAddress());
				}
				else
				{
					r.setResponse(408, anEntity.signature.getAddress());
				}
			}
			catch (MethodSecurityException mse)
			{
				// Each failure is reported against this entity only, and the loop goes on.
				r.setResponse(420, anEntity.signature.getAddress() +
					" (" + mse.getMessage() + ")");
			}
			catch (MethodNotFoundException mnf)
			{
				r.setResponse(402, anEntity.signature.getAddress() +
					" (" + mnf.getMessage() + ")");
			}
			catch (MethodParameterException mpe)
			{
				r.setResponse(405, anEntity.signature.getAddress() +
					" (" + mpe.getMessage() + ")");
			}
			catch (MethodException me)
			{
				r.setResponse(408, anEntity.signature.getAddress() +
					" (" + me.getMessage() + ")");
			}  // end method processing try-catch
		}  // end entity loop
		return false;
	}  // end runCommand

	/**
	 * RAMP parses FORCE, so this is always true.
	 */
	public boolean isForceAllowed()
	{
		return true;
	}

}  // end RampCommand
