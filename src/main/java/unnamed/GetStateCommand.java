/*
 * Implements the GETSTATE command. It resolves one object-id argument into the matching managed
 * objects and writes one 300 response for each match, carrying that object's signature and state
 * name. A bad or extra argument ends the command before any response line is written.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The GETSTATE command shows the state of each object an address matches.
 */
public final class GetStateCommand extends Command {

    public GetStateCommand() {
        super();
        accessControl = new AccessLevel(2);
        setHelpText(new String[] { "syntax: GETSTATE <object-id>",
                "Shows the state (unknown, new, sync, ok, error or deleted) of the object",
                "given in <object-id>." });
    }

    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        AddressMatchSet entries;
        try {
            entries = argAsObjects(nextArg(st), r, "<object-id>", ctx, false, null);
            noMoreArgs(st, r);
        } catch (ArgException e) {
            // The command returns false both here and after listing states, so the outcome is
            // shown only by what went into the response.
            return false;
        }
        for (Enumeration e = entries.matches.elements(); e.hasMoreElements();) {
            ManagedObject obj = (ManagedObject) e.nextElement();
            // Each match gets its own line, tagged with that object's signature, so a caller can
            // tell which object each state belongs to.
            r.setResponseWithSignature(300, obj.signature, "state=" + obj.getStateName());
        }
        return false;
    }
}
