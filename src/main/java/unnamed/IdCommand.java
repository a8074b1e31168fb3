package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * IDentify unit command handling. Requests some identification information from
 * a C-Bus Unit
 */
public final class IdCommand extends Command
{

	/**
	 * The normal constructor - creates a command with access
	 * level '5' and help text template.
	 */
	public IdCommand()
	{
		super();
		// Level 5 access is required to run ID.
		super.accessControl = new AccessLevel(5);

		String text[] =
		{
			"syntax: ID <unit-address> <identify-type>",
			"Run the identify commands on the given C-Bus Unit",
			"<unit-address> is a phyiscal C-Bus unit address",
			"<identify-type> is one of:",
			"   type        gives unit type string",
			"   man         gives manufacturer name",
			"   version     gives the unit version.",
			"   summary     gives summary information for the unit.",
			"   cdg_status          gives gateway status info for the cdg.",
			"   cdg_line_status     gives line status info for the cdg."
		};
		super.setHelpText(text);

	}  // end normal constructor

	/**
	 * Refer {@link Command#runCommand} for details.
	 */
	@Override
	protected final boolean runCommand(AccessContext context, StringTokenizer args, Response r)
	{
		/* Identify unit by type, manufacturer and version in the given
		 * address or range of addresses.
		 */

		AddressResolver colAddresses = new AddressResolver();
		AddressMatchSet addrSet = null;
		String colAddrString;
		String identifyType;
		String ret;

		/*
		 * This stage successfully parses the request
		 */
		{

			if ( (colAddrString = nextArg(args)) == null)
			{
				syntaxError(r);
				return false;
			}
			if ( (identifyType = nextArg(args)) == null)
			{
				// The identify type is required.
				syntaxError(r);
				return false;
			}

			/* Case insensitive command checking. */
			identifyType = identifyType.toLowerCase();

		}

		/*
		 * By this stage the command arguments have been translated successfully
		 */
		{

			try
			{
				addrSet = colAddresses.resolve(context.getAddressBase(),colAddrString,false,null);
			}
			catch (AddressSyntaxException ase)
			{
				r.setResponse(400, ase.getMessage());
				return false;
			}
			catch (DoesNotExistException dnee)
			{
				r.setResponse(401, colAddrString +
							  " (" + dnee.getMessage() + ")");
				return false;
			}
			catch (AddressParseException ape)
			{
				r.setResponse(401, colAddrString +
							  " (" + ape.getMessage() + ")");
				return false;
			}

		}
		// A valid address matching no objects gives 401 with "<address> (Object not found )".
		if (addrSet.matches.size() <= 0)
		{
			r.setResponse(401, colAddrString +
						  " (Object not found "+")");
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

			ManagedObject anEntity = (ManagedObject) e.nextElement();

			/*
			 * Only units are identified.
			 */
			CBusUnit u;
			// Only CBusUnit matches are identified; other matches write nothing.
			if (anEntity instanceof CBusUnit)
			{

				u = (CBusUnit) anEntity;
				ret = null;
				String method = null;

				// "man", "manufacturer" and "0" are the same request, read with readPartName; the
				// reply is always labelled "manufacturer".
				if (identifyType.equals("manufacturer") || identifyType.equals("man") || identifyType.equals("0"))
				{

					method = "manufacturer";
					try
					{
						// Any exception from a read leaves ret null, which is reported below as
						// 521.
						ret = u.readPartName(context.getSession());
					}
					catch (Exception me)
					{
						ret = null;
					}
				}
				else if (identifyType.equals("type"))
				{

					method = "type";
					try
					{
						ret = u.readType(context.getSession());
					}
					catch (Exception me)
					{
						ret = null;
					}
				}
				else if (identifyType.equals("version"))
				{

					method = "version";
					try
					{
						ret = u.readVersionString(context.getSession());
					}
					catch (Exception me)
					{
						ret = null;
					}
				}
				else if (identifyType.equals("summary"))
				{
					method = "summary";
					try
					{
						context.getSession();
						// The summary text comes from CBusUnit.getPlaceholderText, not from a read
						// of the unit.
						ret = CBusUnit.getPlaceholderText();
					}
					catch (Exception me)
					{
						ret = null;
					}
				}
				else if (identifyType.equals("cdg_status"))
				{
					method = "cdg_status";
					// The cdg types are answered only by a CBusDaliGateway; any other unit leaves
					// ret null and gets 521.
					if (u instanceof CBusDaliGateway)
					{
						try
						{
							ret = ((CBusDaliGateway) u).getStatus(context.getSession());
						}
						catch (Exception me)
						{
							ret = null;
						}
					}
				}
				else if (identifyType.equals("cdg_line_status"))
				{
					method = "cdg_line_status";
					if (u instanceof CBusDaliGateway)
					{
						try
						{
							ret = ((CBusDaliGateway) u).getLineStatus(context.getSession());
						}
						catch (Exception me)
						{
							ret = null;
						}
					}

				}
				// Also reached with ret null for a type that matches none of the branches above.
				if (ret == null)
				{
					r.setResponseWithSignature(521, u.signature,
											   "Identify failed.");
				}
				else
				{
					// The reply is built from the network name and unit number, e.g. "300
					// p/<network>/12 type=<value>"; '-' follows 300 when another line follows.
					r.setResponse(300,
						"p/" +
						u.getNetworkName() + "/" +
						Integer.toString(u.getUnitAddress()) + " " +
						method + "=" + ret);
				}

			}  // end entity instanceof ...

		}  // end entity loop

		// ID returns false on every path.
		return false;
	}  // end runCommand
}  // end IdCommand
