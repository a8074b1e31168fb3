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
 * GETSTATUS command handling.
 * <p>
 * The syntax is:-<br>
 * &nbsp;&nbsp;&nbsp;GETSTATUS <network-object> <status-type> [<count>]
 * </p><p>
 * The <i>status-type</i> is a decimal number, or a hexadecimal number when
 * preceded by a '$'.
 * </p><p>
 * The optional <i>count</i> (1 to 16, default 1) gives the number of consecutive
 * status bytes to return, starting at <i>status-type</i>; the last one may not
 * exceed 255.
 * </p>
 */
public final class GetStatusCommand extends Command
{

	/**
	 * Highest status byte number; the last requested byte may not pass it.
	 */
	static private final int MAX_GROUP_ADDRESS = 255;

	/**
	 * This command uses access level 6.
	 */
	public GetStatusCommand()
	{
		super();
		// Level 6 access is required to run GETSTATUS.
		super.accessControl = new AccessLevel(6);
	}

	/**
	 * Refer {@link Command#runCommand} for details.
	 * This implementation contains the following algorithm.<ul>
	 * <li>1) Successfully parse the command request</li>
	 * <li>2) Resolve the required objects</li>
	 * <li>3) Send the status requests to each unit</li>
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
		int colStatusType;
		int colStatusCount;
		String statusString;
		String statusCountString;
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
			if ( (statusString = nextArg(args)) == null)
			{
				syntaxError(r);
				return false;
			}
						
			// Tidy-up the string to pass to parseInt, is hexadecimal preceded by '$'?
			
			if (statusString.startsWith("$") == true)
			{
				// only remove the $ if present
				radix = 16;
				// Drop the '$' so parseInt sees bare hex digits, e.g. "$1F" becomes "1F", parsed
				// as 31. A lone "$" leaves an empty string, which parseInt rejects, giving a
				// syntax error.
				statusString = statusString.substring(1, statusString.length());
			}
			
			try
			{
				// parseInt accepts a leading sign, so "-3" gets this far and is refused by the
				// range check below.
				colStatusType = Integer.parseInt(statusString, radix);
			}
			catch (NumberFormatException nfe )
			{
				syntaxError(r);
				return false;
			}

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
			
			// Rejects with 405 unless 0 <= type, 1 <= count <= 16 and type + count - 1 <= 255.
			// E.g. type 250 with count 6 ends at 255 and passes; count 7 would end at 256.
			if (colStatusType + colStatusCount - 1 > MAX_GROUP_ADDRESS ||
					colStatusType < 0 || colStatusCount > 16 ||
					colStatusCount <= 0 )
			{
				// 0-255 are status byte values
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
			// A null or empty match set is reported as 401 with no text.
			if ( (addrSet == null) || (addrSet.matches.size() == 0) )
			{
				r.setResponse(401, null);
				return false;
			}

			/*
			 * We now process the enumeration of entities. Be sure to pass
			 * responses to the client in the case that some entities were
			 * processed successfully in the case that other failed.
			 */

			Enumeration e = addrSet.matches.elements();
			while (e.hasMoreElements())
			{
				// Only CBusUnit matches are queried; any other match is passed over without a
				// line.
				ManagedObject anEntity = (ManagedObject) e.nextElement();

				// Only unit objects are processed
				if (anEntity instanceof CBusUnit)
				{
					CBusUnit unit = (CBusUnit) anEntity;

					/*
					 * Create a command  request to send to the CBus
					 */
					CBusCommandRequest stat = new CBusCommandRequest();
					stat.listener = context.getSession();
					stat.setNetwork(unit.getNetwork());
					stat.setRange(unit.getUnitAddress(), colStatusType, colStatusCount);
					try
					{
						// A send failure is reported as 401 for this unit only, and the loop moves
						// on.
						stat.send();
					}
					catch (CBusCommandException cme)
					{
						cme.report();
						r.setResponseWithSignature(401, unit.signature, cme.getMessage());
						continue;
					}
					int statBytes[];
					if ( ( statBytes=stat.getRegisters(colStatusType,colStatusCount)) == null )
					{
						r.setResponseWithSignature(522, unit.signature,"Could not get status bytes");
						continue;
					}

					/*
					 * Each status byte is written as $<hex>(<decimal>), separated by commas.
					 */
					String returnArg = "getstatus=";
					// The response holds each line back until the next, so a line gets "300-" when
					// any line follows and "300 " when it is the last.
					for (int i = 0; i < colStatusCount; i++)
					{
						// Integer.toString gives lowercase hex without padding: byte 31 writes
						// "$1f(31),", byte 5 writes "$5(5),".
						returnArg += "$" + Integer.toString(statBytes[i], 16) + "(" + Integer.toString(statBytes[i], 10) + "),";
					}
					// Drop the trailing comma; count is at least 1, so there is always one. E.g.
					// "300 <address>: getstatus=$1f(31),$0(0)".
					r.setResponseWithSignature(300, unit.signature, returnArg.substring(0, returnArg.length() - 1));

				}  // end unit object type is expected here

			}  // or otherwise do nothing and continue loop

		}

		// GETSTATUS returns false on every path.
		return false;
	}  // end runCommand

}  // end GetStatusCommand
