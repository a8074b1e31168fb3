/*
 * Implements a command that resolves an address and writes an XML fragment for each C-Bus network
 * it matches, framed by a 343 response before and a 344 response after. Each unit element holds
 * the same fields as the plain network XML command, plus the unit's state name and a derived
 * online status. The options withsync and withpsync, matched without regard to case, trigger a
 * network sync before the scan or set the caller's session on each unit found; any other word is a
 * syntax error. Matched objects that are not networks get a 402 response.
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

public final class NetworkXmlStatusCommand extends Command
{
    public NetworkXmlStatusCommand()
    {
        super();
        // The access requirement is fixed in the constructor, and the value 2 is passed to
        // AccessLevel as it stands.
        accessControl = new AccessLevel(2);
    }

    /**
     * Returns false on every path; the outcome is carried by the codes and text set on response.
     */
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
        // All option words are checked before address resolution, so an unknown word fails with a
        // syntax error and nothing is written.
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
        // Null and empty match sets both end with 401 and no text, before the XML frame is opened.
        if (matchSet.matches.size() <= 0)
        {
            response.setResponse(401,null);
            return false;
        }

        // The frame opens only after validation succeeds, so every early return above leaves no
        // 343 without a matching 344.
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
                    // The sync runs before any slot is read, so the unit fields and statuses below
                    // reflect its result.
                    network.runSyncNow(null, false, -1);
                }
                for(int i = 0 ; i < CBusNetwork.MAX_UNITS ; i++)
                {
                    UnitEntry entry = network.mmiTable.entries[i];
                    // A duplicate slot gets a reduced <Unit> with the error and decimal address,
                    // and the loop moves to the next slot without reading a unit.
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
                    // withpsync sets each unit's session before that unit's fields are printed.
                    if (withPSync)
                    {
                        unit.setSession(context.getSession());
                    }

                    out.print(" <Unit>\r\n");
                    out.print("  <Type>"+unit.getTypeName()+"</Type>\r\n");
                    out.print("  <Version>"+unit.getVersionString()+"</Version>\r\n");
                    out.print("  <SerialNo>"+unit.getSerialNumber()+"</SerialNo>\r\n");
                    out.print("  <Address>"+Integer.toString(i)+"</Address>\r\n");
                    int[] appIds = unit.getApplications();
                    out.print("  <PartName>"+unit.partNameProp.value+"</PartName>\r\n");
                    out.print("  <Application>"+Integer.toString(appIds[0])+", "+Integer.toString(appIds[1])+"</Application>\r\n");
                    out.print("  <Groups>"+unit.getGroupList()+"</Groups>\r\n");
                    out.print("  <Voltage>"+unit.getVoltage()+"</Voltage>\r\n");
                    out.print("  <Burden>"+toYesNo(unit.hasBurden())+"</Burden>\r\n");
                    out.print("  <Clock>"+toYesNo(unit.isGeneratingClock())+"</Clock>\r\n");
                    // This State element and the OnlineStatus element below are the only unit
                    // fields this command adds to the XML the plain network command writes.
                    out.print("  <State>"+unit.getStateName()+"</State>\r\n");
                    // A unit counts as online while the network's MMI table shows it present. The
                    // table is indexed by address and has an entry for each of the 256
                    // addresses.
                    Boolean online = network.mmiTable.entries[i].isPresent();
                    // The statuses are tested in the order new, missing, online, error, duplicate,
                    // and the first match wins. If none match, the text is "unknown". New, online
                    // and error are the unit's own states; duplicate comes from the MMI table.
                    out.print("  <OnlineStatus>"+(
                        unit.isState(1)?"new" :
                        !online?"missing" :
                        unit.isState(3)?"online" :
                        unit.isState(4)?"error" :
                        entry.duplicate?"duplicate" : "unknown")+
                    "</OnlineStatus>\r\n");

                    out.print(" </Unit>\r\n");
                }
                out.print("</Network>\r\n");
            }
            else
            {
                response.setResponse(402,obj.signature.getName());
            }
        }
        // Output written through the PrintWriter is flushed before the 344 marker, so the snippet
        // precedes the end marker.
        response.flushText();
        response.setResponse(344,"End XML Snippet");
        return false;
    }

    /**
     * Converts a flag to "yes" or "no" for the Burden and Clock elements.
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
