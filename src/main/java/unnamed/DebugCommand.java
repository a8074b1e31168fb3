/*
 * Prints debug lines for one optional object address, or for the serial port registry when no
 * address is given. Each debug string becomes its own 300 reply line, and the command always
 * answers false.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.AccessContext;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The DEBUG command shows the debug report of the objects an address matches, or of the debug
 * registry when no address is given.
 */
public final class DebugCommand extends Command {

    public DebugCommand() {
        super();
        accessControl = new AccessLevel(3);
        setHelpText(new String[] { "syntax: DEBUG [<object-id>]",
                "Shows the internal state of the object given in <object-id>, or of the",
                "registered system services when no object is given." });
    }

    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        // The argument is read before noMoreArgs, so at most one argument is accepted.
        String arg = nextArg(st);
        try {
            noMoreArgs(st, r);
            if (arg == null) {
                writeStrings(r, SerialPortRegistry.getInstance().getDebugStrings());
                return false;
            }
            // If the address cannot be resolved, ArgException ends the command through the catch
            // below.
            AddressMatchSet entries = argAsObjects(arg, r, "<object-id>", ctx, false, null);
            for (Enumeration e = entries.matches.elements(); e.hasMoreElements();) {
                ManagedObject obj = (ManagedObject) e.nextElement();
                // Matches that do not implement Debuggable each get a 402 line instead of debug
                // output.
                if (obj instanceof Debuggable)
                    writeStrings(r, ((Debuggable) obj).getDebugStrings());
                else
                    r.setResponse(402, obj.signature.getAddress() + " (no debug information)");
            }
        } catch (ArgException e) {
            return false;
        }
        return false;
    }

    private static void writeStrings(Response r, DebugStrings strings) {
        for (int i = 0; i < strings.size(); i++)
            r.setResponse(300, strings.get(i));
    }
}
