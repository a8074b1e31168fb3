/*
 * Implements a command that resolves an address and writes an XML fragment of unit details for
 * each C-Bus network it matches, framed by a 343 response before and a 344 response after. Words
 * after the address are options matched without regard to case: withsync runs a network sync
 * before the unit scan, and withpsync assigns the caller's session to each unit found; any other
 * word is a syntax error. Each network becomes a <Network> element with one <Unit> element per
 * duplicate-flagged slot or present unit. Non-network matches get a 402 response instead.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

public final class NetworkXmlCommand extends Command
{
    public NetworkXmlCommand()
    {
        super();
        accessControl = new AccessLevel(2);
    }

    @Override
    protected final boolean runCommand(AccessContext context, StringTokenizer st, Response response)
    {
        // Get address
        String str = nextArg(st);
        if (str == null)
        {
            syntaxError(response);
            return false;
        }
        boolean withSync = false;
        boolean withPSync = false;
        // Options are parsed before the address is resolved, so a bad option rejects the command
        // before any network is touched. Giving an option twice just sets its flag again.
        while (st.hasMoreTokens())
        {
            String arg = st.nextToken();
            if (arg.equalsIgnoreCase("withsync"))
            {
                withSync = true;
            }
            else if (arg.equalsIgnoreCase("withpsync"))
            {
                withPSync = true;
            }
            else
            {
                syntaxError(response);
                return false;
            }
        }
        // Verify addresses
        AddressMatchSet matchSet = null;
        AddressResolver addressConverter = new AddressResolver();
        try
        {
            matchSet = addressConverter.resolve(
                context.getAddressBase(),
                    str, false, null);
        }
        catch(AddressParseException ex)
        {
            response.setResponse(401,ex.getMessage());
            return false;
        }
        if (matchSet == null)
        {
            response.setResponse(401,null);
            return false;
        }
        if (matchSet.matches.size() <= 0)
        {
            response.setResponse(401,null);
            return false;
        }

        // The opening marker is sent only after every check has passed, so no early return leaves
        // an unclosed frame.
        response.setResponse(343,"Begin XML Snippet");
        PrintWriter out = new PrintWriter(response.getOutputWriter());
        // for each referenced object
        Enumeration objectsStore = matchSet.matches.elements();
        while(objectsStore.hasMoreElements())
        {
            ManagedObject obj = (ManagedObject)objectsStore.nextElement();

            if (obj instanceof CBusNetwork)
            {
                CBusNetwork network = (CBusNetwork) obj;
                out.print("<Network>\r\n");
                if (withSync)
                {
                    // The sync is called before the unit loop, so every value printed is read
                    // after it returns.
                    network.runSyncNow(null, false, -1);
                }

                for(int i = 0 ; i < CBusNetwork.MAX_UNITS ; i++)
                {
                    UnitEntry entry = network.mmiTable.entries[i];
                    // A duplicate slot yields a reduced <Unit> holding only the error and the
                    // decimal address, e.g. <Address>26</Address>.
                    if (entry.duplicate)
                    {
                        out.print(" <Unit>\r\n");
                        out.print("  <Error>DUPLICATE</Error>\r\n");
                        out.print("  <Address>"+Integer.toString(i)+"</Address>\r\n");
                        out.print(" </Unit>\r\n");
                        continue;
                    }

                    CBusUnit unit = network.getUnit(i);
                    if (unit == null)
                    {
                        continue;
                    }
                    if (withPSync)
                    {
                        // With withpsync, each unit's session is set before its fields are read
                        // and printed.
                        unit.setSession(context.getSession());
                    }

                    out.print(" <Unit>\r\n");
                    out.print("  <Type>"+unit.getTypeName()+"</Type>\r\n");
                    out.print("  <Version>"+unit.getVersionString()+"</Version>\r\n");
                    out.print("  <SerialNo>"+unit.getSerialNumber()+"</SerialNo>\r\n");

                    out.print("  <Address>"+Integer.toString(i)+"</Address>\r\n");
                    // The first two application IDs are written in decimal, separated by a comma
                    // and a space, e.g. "56, 0".
                    int[] appIds = unit.getApplications();
                    out.print("  <PartName>"+unit.partNameProp.value+"</PartName>\r\n");
                    out.print("  <Application>"+Integer.toString(appIds[0])+", "+Integer.toString(appIds[1])+"</Application>\r\n");
                    out.print("  <Groups>"+unit.getGroupList()+"</Groups>\r\n");
                    out.print("  <Voltage>"+unit.getVoltage()+"</Voltage>\r\n");
                    // Boolean unit flags are written as the words yes or no through toYesNo.
                    out.print("  <Burden>"+toYesNo(unit.hasBurden())+"</Burden>\r\n");
                    out.print("  <Clock>"+toYesNo(unit.isGeneratingClock())+"</Clock>\r\n");
                    out.print(" </Unit>\r\n");
                }
                out.print("</Network>\r\n");
            }
            else
            {
                response.setResponse(402,obj.signature.getName());
            }
        }
        // Buffered text is flushed before the 344 marker, so the XML comes before the end marker
        // in the output.
        response.flushText();
        response.setResponse(344,"End XML Snippet");
        return false;
    }

    /**
     * Maps true to "yes" and false to "no".
     */
    private static String toYesNo(boolean bool)
    {
        if (bool)
        {
            return "yes";
        }
        return "no";
    }
}
