/*
 * Refreshes tag database entries for the networks and units that an address matches, optionally in
 * delete mode. execute reads the address and an optional modifier, finds the tag database,
 * resolves the address to a match set, then calls updateNetwork for each network and updateUnit
 * for each unit, passing itself as the VerifyReport. Each outcome is set on one Response, which is
 * finished once after the loop. add hands the visitor null rather than the mismatch it is given.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.tag.TagUpdateException;

import java.util.Enumeration;

/**
 * "unit" command.
 */
final class UnitTagCommand implements VerifyReport {

    private Response response;
    private TagCommandHandler owner = null;

    /**
     * Construct a unit command object.
     */
     UnitTagCommand(TagCommandHandler owner) {
        this.owner = owner;
    }

    /**
     * Execute the unit command.
     * <p>
     * @param accessContext The access context to use.
     * @param st The parsed command.
     * @param response The response channel.
     * @return Always false.
     */
    public final boolean execute(final AccessContext accessContext,
                           final java.util.StringTokenizer st,
                           final Response response) {
        boolean delete = false;
        
        // Make sure there's at least one address specified.
        if (!st.hasMoreElements()) {
            TagCommandHandler.syntaxError(response);
            return false;
        }

        // Get address, and  modifiers.
        String addressTag  = st.nextToken();
        String modifierTag = null;

        // A second token is consumed whether or not it is recognised; only "unitdelete", in any
        // case, turns on delete mode, and any further tokens are left unread.
        if (st.hasMoreElements()) {
            modifierTag = st.nextToken();
            if (modifierTag.equalsIgnoreCase("unitdelete"))
                delete = true;
        }

        // Find the database to use
        TagDatabase tagDatabase = TagDatabaseService.resolveDatabase(
                                                        accessContext.getProjectName(),
                                                        addressTag);
        // The address is also passed here because resolveDatabase lets a leading "//" name the
        // project: "//HOME/254" has its next '/' at index 6, so the project "HOME" wins over the
        // context's project; "///254" has it at index 2 and yields null.
        if (null == tagDatabase) {
            TagCommandHandler.noDatabaseError(response);
            return false;
        }

        // Find the things to label
        AddressMatchSet addressMatchSet = null;
        AddressResolver resolver        = new AddressResolver();

        // Each resolve failure ends the command at once: 400 for bad syntax, 401 with the address
        // and message for a missing or unparseable address.
        try {
            addressMatchSet = resolver.resolve(accessContext.getProjectName(), addressTag, false, null);
        } catch (AddressSyntaxException ex) {
            response.setResponse(400, ex.getMessage());
            return false;
        } catch (DoesNotExistException ex) {
            // This is the not found error.
            response.setResponse(401, addressTag + " ("+ ex.getMessage()+ ")");
            return false;
        } catch (AddressParseException ex) {
            // This is the not found error.
            response.setResponse(401, addressTag + " ("+ ex.getMessage()+ ")");
            return false;
        }

        // A match set that resolves but is empty is also reported as 401, with the bare address.
        if (addressMatchSet.matches.size() <= 0) {
            // This is the not found error.
            response.setResponse(401, addressTag);
            return false;
        }

        // Go through the match set and update the tags of every
        // network and unit found.
        Response tr             = new Response(response);
        Enumeration   iterObjects    = addressMatchSet.matches.elements();
        boolean   hadValidObject = false;

        // Only networks and units are updated and counted in hadValidObject; other matched objects
        // are skipped without a response.
        while (iterObjects.hasMoreElements()) {
            ManagedObject managedObject = (ManagedObject)iterObjects.nextElement();

            if (managedObject instanceof CBusBaseNetwork) {
                hadValidObject = true;
                try {
                    // delete comes from the modifier token; a failure is reported as 408 for that
                    // network and the loop goes on with the next match.
                    tagDatabase.updateNetwork((CBusBaseNetwork)managedObject, this, delete, false);
                    tr.setResponse(200, managedObject.signature.getAddress());
                } catch (TagUpdateException ex) {
                    tr.setResponse(408,
                                        managedObject.signature.getAddress()
                                     + "("
                                     + ex.getMessage()
                                     + ")");
                }
            } else if (managedObject instanceof CBusUnit) {
                hadValidObject = true;

                CBusUnit unit    = (CBusUnit)managedObject;

                CBusBaseNetwork network = unit.getNetwork();
                try {
                    // Units are updated through their own network, and the delete modifier has no
                    // effect on them.
                    tagDatabase.updateUnit(network, unit, this);
                    tr.setResponse(200, managedObject.signature.getAddress());
                } catch (TagUpdateException ex) {
                    tr.setResponse(408,
                                        managedObject.signature.getAddress()
                                     + "("
                                     + ex.getMessage()
                                     + ")");
                }
            }
        }

        // Nothing matched
        if (!hadValidObject)  {
            // Reached when matches exist but none is a network or unit.
            tr.setResponse(401, "");
        }

        // Finished
        tr.finishCommand();

        // false is returned on every path, success included.
        return false;
    }
    @Override
    public final void add(VerifyMismatch visitor) {
        visitor.visit(null);
    }
}
