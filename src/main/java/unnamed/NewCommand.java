/*
 * Handles NEW at access level 3: reads an object address and an optional option, asks argAsObjects
 * to resolve it with the true flag and that option, then answers code 200 with the address of each
 * matched object.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The NEW command creates the objects an address names, where they do not exist yet.
 */
public final class NewCommand extends Command {

    public NewCommand() {
        super();
        accessControl = new AccessLevel(3);
        setHelpText(new String[] { "syntax: NEW <object-id> [<option>]",
                "Creates the object given in <object-id> if it does not exist.",
                "<option> is passed to the object's parent; for a lighting group it may be",
                "AREA, AUTO (a phantom group) or the initial level of a phantom group." });
    }

    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        AddressMatchSet entries;
        try {
            String arg = nextArg(st);
            String option = nextArg(st);
            noMoreArgs(st, r);
            entries = argAsObjects(arg, r, "<object-id>", ctx, true, option);
        } catch (ArgException e) {
            // An argument fault returns here, before any 200 response is set.
            return false;
        }
        for (Enumeration e = entries.matches.elements(); e.hasMoreElements();) {
            // setResponse is called with code 200 and the signature's address once per match, so
            // an address naming several objects yields one call for each.
            ManagedObject obj = (ManagedObject) e.nextElement();
            r.setResponse(200, obj.signature.getAddress());
        }
        return false;
    }
}
