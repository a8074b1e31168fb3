/*
 * Invokes the TerminateRamp method on every object an address resolves to, with an optional
 * trailing force word. Results are reported per object, using the object's address: 200 if the
 * method result says completed, 408 if not. The four method exception kinds map to 420, 402, 405
 * and 408. The run always returns false, so all outcomes travel in resp.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodParameterException;
import com.brinono.cgate.sys.expose.MethodSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class TerminateRampCommand extends Command {
    public TerminateRampCommand() {
        this.accessControl = new AccessLevel(3);
        this.setHelpText(new String[] { "syntax: TERMINATERAMP <object-id>", "Sends a terminate ramp message to the object.", "<object-id> must resolve to a CBus Group." });
    }
    
    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        AddressMatchSet ams;
        boolean force;
        try {
            ams = this.argAsObjects(this.nextArg(st), resp, "<object-id>", ctx, true, "auto");
            // The second argument is optional and is compared with the word force; force becomes
            // true only on a match.
            force = this.argEqualsConstant(this.nextArg(st), resp, "[force]", "force", true);
            this.noMoreArgs(st, resp);
        }
        catch (ArgException e1) {
            return false;
        }
        final Enumeration mos = ams.matches.elements();
        while (mos.hasMoreElements()) {
            final ManagedObject mo = (ManagedObject)mos.nextElement();
            // Without force, the command's own tokenizer is passed on and shared by all objects.
            // With force, a fresh one is made for each object, since a StringTokenizer is consumed
            // as its tokens are read.
            StringTokenizer methodArgs = st;
            if (force) {
                methodArgs = new StringTokenizer("force");
            }
            try {
                // A new ClockFixListener is made for each invocation, and only mr.completed
                // decides between 200 and 408.
                final MethodResult mr = mo.invokeMethod("TerminateRamp", ctx, methodArgs, new ClockFixListener(resp));
                if (mr.completed) {
                    resp.setResponse(200, mo.signature.getAddress());
                }
                else {
                    resp.setResponse(408, mo.signature.getAddress());
                }
            }
            catch (MethodSecurityException e2) {
                resp.setResponse(420, mo.signature.getAddress() + " (" + e2.getMessage() + ")");
            }
            catch (MethodNotFoundException e3) {
                resp.setResponse(402, mo.signature.getAddress() + " (" + e3.getMessage() + ")");
            }
            catch (MethodParameterException e4) {
                resp.setResponse(405, mo.signature.getAddress() + " (" + e4.getMessage() + ")");
            }
            catch (MethodException e5) {
                resp.setResponse(408, mo.signature.getAddress() + " (" + e5.getMessage() + ")");
            }
        }
        return false;
    }
    
    /**
     * Returns true unconditionally; the class is not final, so a subclass can override this.
     */
    public boolean isRampAllowed() {
        return true;
    }
}
