package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The UnLockCommand class clears an object in the network tree of the advisory
 * lock status which is set by the LockCommand.
 */
public final class UnlockCommand extends Command {
    /**
     * Constructor. Sets up the access level and help text for this
     * command.
     *
     */
    public UnlockCommand() {
        super();
        accessControl = new AccessLevel(3);
        setHelpText(new String[]{
            "Syntax:  UNLOCK <object>",
            "Releases an advisory lock on this object."});
    }

    /**
     * Run this command (it's been matched).
     *
     * @param ctx       The access context.
     * @param st        The StringTokenizer containing the command
     *                    arguments.
     * @param r         The Response object to write the response into.
     *
     * @return always false.
     */
    @Override
    public final boolean runCommand(AccessContext ctx, StringTokenizer st,
         Response r) {
        // grab and parse arguments
        String arg = null;

        if ((arg = nextArg(st)) == null) {
            // A missing argument gives a bare 400, the same as LOCK.
            r.setResponse(400, null);
            return false;
        }

        // The label only scopes the locals; no break refers to it.
        resolveParse: {
            AddressResolver    resolver = new AddressResolver();
            AddressMatchSet    entries;
            // Find objects addressed
            try {
                entries = resolver.resolve(ctx.getAddressBase(), arg, false, null);
            }
            catch (AddressSyntaxException e) {
                r.setResponse(400, e.getMessage());
                return false;
            }
            catch (DoesNotExistException e) {
                r.setResponse(401,
                    arg + " (" + e.getMessage() + ")");
                return false;
            }
            catch (AddressParseException e) {
                r.setResponse(401,
                    arg + " (" + e.getMessage() + ")");
                return false;
            }

            if (entries.matches.size() > 0) {
                for (Enumeration e = entries.matches.elements(); e.hasMoreElements(); ) {
                    ManagedObject obj = (ManagedObject)e.nextElement();

                    // A false result is reported per object as 426; the other objects are still
                    // tried.
                    if (obj.unlock(ctx)) {
                        // A success response has a null signature, while a failure carries the
                        // object's signature.
                        r.setResponseWithSignature(226, null,
                            obj.signature.getAddress() + ": Unlocked.");
                    }
                    else {
                        r.setResponseWithSignature(426,
                            obj.signature, obj.signature.getAddress() + ": Unlock failed.");
                    }
                }
            }
            else {
                // An empty match gives a bare 401.
                r.setResponse(401, null);
            }
        }
        return false;
    }
}
