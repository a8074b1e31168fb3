package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * RECALL command handling. Reads recall bytes from C-Bus units.
 */
public final class RecallCommand extends Command
{

	/**
	 * This command uses access level 5.
	 */
	public RecallCommand()
	{
		super();
		// Level 5 access is required to run RECALL.
		super.accessControl = new AccessLevel(5);
	}

	/**
	 * Refer {@link Command#runCommand} for details.
	 * This implementation contains the following algorithm.<ul>
	 * <li>1) Successfully parse the command request</li>
	 * <li>2) Resolve the required objects</li>
	 * <li>3) Send the recall requests to each unit</li>
	 * <li>4) Handle the responses</li>
	 * </ul>
	 *
	 * @param context The {@link AccessContext AccessContext} to user
	 * @param args The {@link java.util.StringTokenizer StringTokenizer}
	 * 			tokenized command string.
	 * @param r The {@link Response Response} for the client.
	 * @return false in this case.
	 */
	@Override
	protected final boolean runCommand(AccessContext context, StringTokenizer args, Response r)
	{

		String colAddrString;
		String statusCountString;
		int colStatusType;
		int colStatusCount;
		String returnArg;
		String representationSymbol;
		int radix;

		/*
		 * This stage successfully parses the request
		 */
		{
			radix = 10; // default to decimal parsing
			colStatusCount = 1;

			if ( (colAddrString = nextArg(args)) == null)
			{
				syntaxError(r);
				return false;
			}
			// The second argument is the first recall byte number, in decimal, or in hex with a
			// leading '$'.
			if ( (representationSymbol  = nextArg(args)) == null)
			{
				syntaxError(r);
				return false;
			}

			// Tidy-up the string to pass to parseInt, is hexadecimal preceded by '$'?

			if (representationSymbol.startsWith("$") == true)
			{
				radix = 16;
				// Drop the '$': "$1F" becomes "1F", parsed as 31. A lone "$" leaves an empty
				// string, which gives a syntax error.
				representationSymbol = representationSymbol.substring(1, representationSymbol.length());
			}

			try
			{
				colStatusType = Integer.parseInt(representationSymbol, radix);
			}
			catch (NumberFormatException nfe )
			{
				syntaxError(r);
				return false;
			}
			// The count is optional and defaults to 1.
			if ( (statusCountString = nextArg(args)) == null)
			{
				// range is optional, this is not an error
				colStatusCount = 1;
			}
			else
			{
				try
				{
					colStatusCount = Integer.parseInt(statusCountString);
				}
				catch (NumberFormatException nfe )
				{
					syntaxError(r);
					return false;
				}
			}
			// Rejects with 405 unless 0 <= first, 1 <= count <= 8 and first + count - 1 <= 255.
			// E.g. first 250 with count 6 ends at 255 and passes; count 7 would end at 256.
			if (colStatusType + colStatusCount - 1 > 255 ||
				colStatusType < 0 || colStatusCount > 8 ||
				colStatusCount <= 0 )
			{
				r.setResponse(405, null);
				return false;
			}

		}
		/*
		 * By this stage the command arguments have been translated successfully
		 */
		{
			AddressResolver colAddresses = new AddressResolver();
			AddressMatchSet addrSet = null;

			try
			{
				addrSet = colAddresses.resolve(context.getAddressBase(),colAddrString,false,null);
			}
			catch (AddressParseException ape)
			{
				r.setResponse(401, ape.getMessage());
				return false;
			}
			// Only null is refused here; an empty match set passes and the loop writes nothing.
			if (addrSet == null)
			{
				r.setResponse(401, null);
				return false;

			}  // end addrSet related checking

			/*
			 * We now process the enumeration of entities. Be sure to pass
			 * responses to the client in the case that some entities were
			 * processed successfully in the case that other failed.
			 */

			Enumeration e = addrSet.matches.elements();
			while (e.hasMoreElements())
			{
				// Only CBusUnit matches are read; others produce no line.
				ManagedObject anEntity = (ManagedObject) e.nextElement();

				// Only unit objects are processed
				if (anEntity instanceof CBusUnit)
				{
					CBusUnit unit = (CBusUnit) anEntity;

					/*
					 * Create a request to send to the CBus
					 */
					CBusCommandRequest recall = new CBusCommandRequest();
					recall.listener = context.getSession();
					recall.setNetwork(unit.getNetwork());
					recall.setRange(unit.getUnitAddress(), colStatusType, colStatusCount);
					try
					{
						// A send failure is reported as 401 for this unit only, and the loop moves
						// on.
						recall.send();
					}
					catch (CBusCommandException cme)
					{
						cme.report();
						r.setResponseWithSignature(401, unit.signature, cme.getMessage());
						continue;
					}
					int statBytes[];
					if ( ( statBytes = recall.getRegisters(colStatusType, colStatusCount) ) == null)
					{
						r.setResponseWithSignature(522, unit.signature, "Could not recall bytes");
						continue;
					}

					/*
					 * Each recall byte is written as $<hex>(<decimal>), separated by commas.
					 */
					returnArg = "recall=";
					// The response holds each line back until the next, so a line gets "300-" when
					// any line follows and "300 " when it is the last; each byte is written as
					// "$<hex>(<decimal>),", e.g. 31 as "$1f(31),".
					for (int i = 0; i < colStatusCount; i++)
					{
						returnArg += "$" + Integer.toString(statBytes[i], 16) + "(" + Integer.toString(statBytes[i], 10) + "),";
					}
					// Drop the trailing comma; count is at least 1, so there is always one. E.g.
					// "300 <address>: recall=$1f(31)".
					r.setResponseWithSignature(300, unit.signature, returnArg.substring(0, returnArg.length() - 1));

				}  // end unit object type is expected here

			}  // or otherwise do nothing and continue loop

		}

		// RECALL returns false on every path.
		return false;
	}  // end runCommand

}  // end RecallCommand
