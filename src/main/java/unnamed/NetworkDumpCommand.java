/*
 * Implements a text command that resolves one address argument to managed objects and writes a
 * readable dump for each C-Bus network among them, as a run of 320 responses. Each network block
 * has a header line, the unit count, one line per unit slot that is flagged duplicate or holds a
 * unit, then each application found among IDs 0 to 254 with either its groups or its net vars, and
 * ends with "-end-". A matched object that is not a network gets a 402 response carrying its name.
 * An address that fails to resolve, or resolves to nothing, stops the command with 401 before any
 * dump line is written.
 */
package unnamed;

import com.brinono.cgate.cbus.app.CBusPhantomGroup;
import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;

import java.util.Enumeration;
import java.util.StringTokenizer;

public final class NetworkDumpCommand extends Command
{
    public NetworkDumpCommand()
    {
        super();
        // The access requirement is set once in the constructor, and the value 2 is passed to
        // AccessLevel as it stands.
        accessControl = new AccessLevel(2);
    }

    /**
     * Every path returns false, whether it succeeds or stops early, so results reach the caller
     * only through the codes and text set on response.
     */
    @Override
    protected final boolean runCommand(AccessContext context, StringTokenizer st, Response response)
    {
        // Get address
        String str = nextArg(st);
        // Only the first token is read as the address; any further tokens are left in the
        // tokenizer and never examined.
        if (str == null)
        {
            syntaxError(response);
            return false;
        }
        // Verify addresses
        AddressMatchSet matchSet = null;
        AddressResolver addressConverter = new AddressResolver();
        try
        {
            // The address text is resolved relative to the context's address base; the false and
            // null arguments are passed through unchanged.
            matchSet = addressConverter.resolve(
                context.getAddressBase(),
                    str, false, null);
        }
        catch(AddressParseException ex)
        {
            // A parse failure passes the exception message as the response text, while the null
            // and empty cases below send 401 with no text.
            response.setResponse(401,ex.getMessage());
            return false;
        }
        if (matchSet == null)
        {
            response.setResponse(401,null);
            return false;
        }
        // An empty match set is rejected like a null one, so the loop below always has at least
        // one object.
        if (matchSet.matches.size() <= 0)
        {
            response.setResponse(401,null);
            return false;
        }
        // for each referenced object
        Enumeration objectsStore = matchSet.matches.elements();
        while(objectsStore.hasMoreElements())
        {
            ManagedObject obj = (ManagedObject)objectsStore.nextElement();

            if (obj instanceof CBusNetwork)
            {
                CBusNetwork network = (CBusNetwork) obj;

                // Header line, e.g. " Network name:<name> type=<type> address=<address>
                // state=<state>", all taken from the network object.
                response.setResponse(320,
                    new StringBuilder(
                        " Network name:").append(
                            network.name).append(
                                " type=").append(
                                    network.getType()).append(
                                        " address=").append(
                                            network.getAddress()).append(
                                                " state=").append(network.getStateName()).toString());
                response.setResponse(320,"  Unit count=" + Integer.toString(network.getUnitCount()));
                response.setResponse(320," Units:");

                // Every slot from 0 to MAX_UNITS-1 in the MMI table is scanned, whatever the unit
                // count says. The duplicate flag is tested before getUnit, so a duplicate slot is
                // reported as an error even if a unit object exists there.
                for(int i = 0 ; i < CBusNetwork.MAX_UNITS ; i++)
                {
                    UnitEntry entry = network.mmiTable.entries[i];
                    if (entry.duplicate)
                    {
                        // The name is built from the network's name and the decimal slot number,
                        // because no unit object is consulted; slot 26 gives "<net>/p/26 ($1a)
                        // error=DUPLICATE".
                        String text = network.signature.getName()+"/p/"+Integer.toString(i);
                        response.setResponse(320,
                            text+" ($"+Integer.toString(i,16)+") error=DUPLICATE");
                        continue;
                    }

                    // Slots with no unit object produce no line.
                    CBusUnit unit = network.getUnit(i);
                    if (unit == null)
                    {
                        continue;
                    }

                    // Indexes 0 and 1 of getApplications are printed, each in decimal and then
                    // hex, so an ID of 56 appears as "56($38)".
                    response.setResponse(320,
                        new StringBuilder().append(
                            unit.signature.getName()).append(
                                " ($").append(
                                    Integer.toString(i,16)).append(
                                        ") type=").append(
                                            unit.getTypeName()).append(
                                                " app=").append(
                                                    unit.getApplications()[0]).append(
                                                        "($").append(
                                                            Integer.toString(unit.getApplications()[0],16)).append(
                                                                "),").append(
                                                                    unit.getApplications()[1]).append(
                                                                        "($").append(
                                                                            Integer.toString(unit.getApplications()[1],16)).append(
                                                                                ") state=").append(
                                                                                    unit.getStateName()).append(
                                                                                        " groups=").append(
                                                                                            unit.getGroupList()).toString());
                }
                response.setResponse(320,"Applications:");
                // Application IDs 0 to 254 are probed and null results are skipped. A lighting
                // application lists its groups; any other application lists its net vars.
                for(int app = 0 ; app < 255 ; app++)
                {
                    CBusApplication application = network.getApplication(app,false);
                    if (application instanceof CBusLightingApplication)
                    {
                        response.setResponse(320,
                            new StringBuilder(
                                " Application ").append(
                                    Integer.toString(app)).append(
                                        " ($").append(
                                            Integer.toString(app,16)).append(
                                                ") [").append(
                                                    application.getLabel()).append("]").toString());
                        response.setResponse(320," Groups:");

                        // Group numbers 0 to 255 are probed, and numbers with no group are
                        // skipped.
                        for(int i = 0 ; i < 256 ; i++)
                        {
                            String isArea = "";
                            CBusGroup group = (CBusGroup) application.findGroup(i);
                            if (group == null)
                            {
                                continue;
                            }
                            // The phantom test runs after the area test, so a phantom group that
                            // also has the area flag is tagged "(phantom)". When neither applies,
                            // the line still ends with a trailing space.
                            if (group.area)
                            {
                                isArea = "(area)";
                            }
                            if (group instanceof CBusPhantomGroup)
                            {
                                isArea = "(phantom)";
                            }
                            response.setResponse(320,
                                new StringBuilder(
                                    "  ").append(
                                        group.signature.getName()).append(
                                            " ($").append(
                                                Integer.toString(i,16)).append(
                                                    ") level=").append(
                                                        Integer.toString(group.getLevel())).append(
                                                            " state=").append(
                                                                group.getStateName()).append(
                                                                    " units=").append(
                                                                        group.getUnitList()).append(
                                                                            " ").append(isArea).toString());
                        } // for all groups
                    }
                    else if (application != null)
                    {
                        // dump all the net vars
                        response.setResponse(320,
                            new StringBuilder(
                                " Application ").append(
                                    Integer.toString(app)).append(
                                        " ($").append(
                                            Integer.toString(app,16)).append(
                                                ") [").append(
                                                    application.getLabel()).append("]").toString());
                        response.setResponse(320," Net Vars:");

                        // Net vars are bounded by the application's own channel count rather than
                        // the fixed 256 used for lighting groups.
                        for(int i = 0 ; i < application.getChannelCount() ; i++)
                        {
                            CBusNetVar var = application.findGroup(i);
                            if (var == null)
                            {
                                continue;
                            }
                            response.setResponse(320,
                                new StringBuilder(
                                    "  ").append(
                                        var.signature.getName()).append(
                                            " ($").append(
                                                Integer.toString(i,16)).append(
                                                    ") level=").append(
                                                        Integer.toString(var.getValue())).append(
                                                            " state=").append(
                                                                var.getStateName()).toString());
                        } // for all net vars
                    } // if other app

                } // for all applications
                // Each network's block ends with its own "-end-" line, so a match set with two
                // networks yields two terminated blocks.
                response.setResponse(320, "-end-");
            }
            else
            {
                // Non-network matches are reported by name and the loop goes on to the remaining
                // objects.
                response.setResponse(402,obj.signature.getName());
            }
        } // foreach objects
        return false;
    }
}
