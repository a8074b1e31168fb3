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
 * ON command handling. Sends a CBus "On" message to a group.
 */
public class OnCommand extends Command
{

	/**
	 * The normal constructor - creates a command with access
	 * level '3' and with some helpful text.
	 */
	public OnCommand()
	{
		super();
		// Level 3 access is required to run ON.
		super.accessControl = new AccessLevel(3);

		String text[] =
		{
			"syntax: ON <object-id> [FORCE]",
			"Sends an on message to the object.",
			"<object-id> must resolve to a CBus Group.",
			"FORCE issues the message regardless of network state."
		};
		super.setHelpText(text);

	}  // end normal constructor

	/**
	 * Refer {@link Command#runCommand} for details.
	 * This implementation contains the following algorithm.<ul>
	 * <li>1) Successfully parse the command request</li>
	 * <li>2) Resolve the required objects</li>
	 * <li>3) Invoke the "On" method on each object</li>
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
		boolean force = false;

		/*
		 * This stage successfully parses the request
		 */
		try
		{
			// The object address comes first and an optional FORCE second, as the help text gives.
			addrSet = argAsObjects(nextArg(args), r, "<object-id>",
				context, true, "auto");
			force = argEqualsConstant(nextArg(args), r, "[force]", "force", true);
			noMoreArgs(args, r);
		}
		catch (ArgException ae)
		{
			// Argument errors end the command here; this catch writes nothing to r itself.
			return false;
		}

		Enumeration e = addrSet.matches.elements();
		while (e.hasMoreElements())
		{
			ManagedObject anEntity = (ManagedObject) e.nextElement();
			// The On method gets either "" or "force" as its argument text.
			String methodArgs = ""; // can be empty
			if (force)
			{
				methodArgs = methodArgs + "force";
			}
			try
			{
				// A new ClockFixListener is made for each entity.
				MethodResult result = anEntity.invokeMethodWithArgs("On", context, methodArgs, new ClockFixListener(r));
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
	 * ON parses FORCE, so this is always true.
	 */
	public boolean isForceAllowed()
	{
		return true;
	}

}  // end OnCommand
