package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterFormatException;
import com.brinono.cgate.sys.expose.ParameterNotFoundException;
import com.brinono.cgate.sys.expose.ParameterOperationFailedException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;
import com.brinono.cgate.sys.expose.ParameterSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The SetCommand class is used to set the value of a parameter in an
 * object in cgate (eg. Network-254/g255.label = io)
 */
public final class SetCommand extends Command {

    /**
     * Constructor. Sets up the access level and help text for this
     * command.
     *
     */
    public SetCommand() {
        super();
        // Access level 3 is required, which is higher than GET's level 2, because SET changes
        // state.
        accessControl = new AccessLevel(3);
        setHelpText(new String[]{
                "syntax: SET <object-id> <param-name> <value>",
            "Set the parameter given in <param-name> to the value in",
                "<value> for the object <object-id>.",
                "<object-id> is a network, group, unit, or system entity",
                "<param-name> is a named parameter.",
                "<value> is the value to set the parameter to."});
    }

    /**
     * Run this command (it's been matched).
     *
     * @param ctx The access context.
     * @param st The StringTokenizer containing the command arguments.
     * @param r The Response object to write the response into.
     *
     * @return always false.
     */
    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        // Need to determine whether the object specified is a global system
        // object, or an object in the tree hierarchy.    

        AddressResolver resolver = new AddressResolver();

        // Grab first argument
        String objectAddr = null;
        String parameter = null;
        String value = null;
        if ((objectAddr = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        }

        // Grab second argument
        if ((parameter = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        }

        // Grab third argument
        if ((value = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        }

        AddressMatchSet    entries = null;

        // special case - we can set the address of a unit in a network;
        // the unit may not exist in the network yet.
        boolean specialUnitAddressCase = parameter.equalsIgnoreCase("address");

        // Find objects addressed
        try {
            entries = resolver.resolve(ctx.getAddressBase(), objectAddr, false, null);
        }
        catch (AddressSyntaxException e) {
            r.setResponse(400, e.getMessage());
            return false;
        }
        catch (AddressParseException e) {
            // For an "address" set, a generic parse failure is tolerated and entries stays null,
            // so the unit can be created below (it may not exist yet); syntax errors still fail.
            if (!specialUnitAddressCase) {
                r.setResponse(401,
                    objectAddr + " (" + e.getMessage() + ")");
                return false;
            }
        }

        if (entries == null) {
            // An empty set keeps the size checks below from being called on null.
            entries = new AddressMatchSet();
        }

        if (specialUnitAddressCase && (entries.matches.size() <= 0)) {
            try {
                int unitId = resolver.resolveUnitId(ctx.getAddressBase(), objectAddr);

                // A negative unit id adds nothing, which leads to the 401 not-found response.
                if (unitId >= 0) {

                    CBusBaseNetwork network = resolver.resolveNetwork(ctx.getAddressBase(), objectAddr);
                    if (network != null) {
                    	// A placeholder unit is created with empty strings, so its address
                    	// parameter can be set through the normal path.
                    	entries.add(CBusUnitSpecification.createUnit(network, unitId, "", "", ""));
                    }
                }
            }
            catch (AddressSyntaxException e) {
                r.setResponse(400, e.getMessage());
                return false;
            }
            catch (DoesNotExistException e) {
                r.setResponse(401,
                    objectAddr + " (" + e.getMessage() + ")");
                return false;
            }
            catch (AddressParseException e) {
                r.setResponse(401,
                    objectAddr + " (" + e.getMessage() + ")");
                return false;
            }
        }

        if ((entries != null) && (entries.matches.size() > 0)) {
            for (Enumeration e = entries.matches.elements(); e.hasMoreElements();) {
                ManagedObject obj = (ManagedObject)e.nextElement();

                // "?" lists the parameters without changing anything; the value argument is still
                // required but ignored.
                if (parameter.equals("?")) {
                    // List all parameters for this object
                    r.setResponseWithSignature(300, obj.signature,
                                               "Parameters=" + obj.attributes.getNames());
                } else {
                	try {
                		// The name is normalized before lookup, and the caller's access level is
                		// passed so protected parameters can be refused.
                		obj.attributes.set(AddressResolver.normalise(parameter), value, ctx.level);
                		r.setResponse(200, obj.signature.getAddress());
                	} catch(ParameterSecurityException ex) {
                		r.setResponse(420, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	} catch (ParameterNotFoundException ex) {
                		// The specific exception subclasses must be caught before
                		// ParameterException, or they would never be reached.
                		r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	} catch (ParameterOutOfRangeException ex) {
                		// Out-of-range and badly formatted values both map to 405.
                		r.setResponse(405, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	} catch (ParameterFormatException ex) {
                		r.setResponse(405, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	} catch (ParameterOperationFailedException ex) {
                		r.setResponse(408, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	} catch (ParameterException ex) {
                		r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                	}
                }
            }
        } else {
            // Error : object(s) not found.
            r.setResponse(401, null);
        }

        return false;
    }
}
