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
 * The LockCommand class sets an advisory lock on objects in the network tree.
 */
public final class LockCommand extends Command {
    /**
     * Constructor. Sets up the access level and help text for this
     * command.
     *
     */
    public LockCommand() {
        super();
        // LOCK shares UNLOCK's access level, so anyone able to lock can also unlock.
        accessControl = new AccessLevel(3);
        setHelpText(new String[]{
                "Syntax:  LOCK <object>",
                "Sets an advisory lock on this object. If a lock is set, then",
                "you must assume that the object is likely to be modified by the",
                "holder of the lock.  Locks are released when sessions end, or after",
                "a LOGIN command or with the use of UNLOCK."});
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
    public final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        // grab and parse arguments
        String arg = null;
        if ((arg = nextArg(st)) == null) {
            // A missing argument gives a bare 400 here rather than the syntax-error text used by
            // other commands.
            r.setResponse(400, null);
            return false;
        }

        // The label scopes the resolver and entries; nothing breaks to it.
        resolveParse: {
            AddressResolver    resolver = new AddressResolver();
            AddressMatchSet    entries;
            // Find objects addressed
            try {
                entries = resolver.resolve(ctx.getAddressBase(), arg, false, null);
            }
            catch (AddressSyntaxException e) {
                // bad syntax; give up and report back.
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
                    String s;
                    ManagedObject obj = (ManagedObject)e.nextElement();

                    // A null return means the lock was taken; otherwise the current holder is
                    // returned and reported.
                    if ((s = obj.lock(ctx)) == null) {
                        // Each matched object is locked on its own; the call may partly succeed,
                        // giving a mix of 225 and 425 lines.
                        r.setResponse(225, obj.signature.getAddress() + ": Locked.");
                    }
                    else {
                        r.setResponse(425, obj.signature.getAddress() + ": Already locked by: " + s);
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
