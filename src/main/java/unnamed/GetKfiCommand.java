/*
 * Reads eight KFI values from one unit on each matched label-supporting application and reports
 * them as lines kfi1 to kfi8. Arguments are parsed first: the application address, then a unit id
 * in 0..255, then nothing more. Any argument error ends the run before any query is sent. For each
 * match, a KfiQuery is attached to the response context and the application's network, given the
 * unit id and sent, and its single reply line is parsed into the values. Failures are reported per
 * match with 402, 405, 408 or 524, and later matches are still queried.
 */
package unnamed;

import com.brinono.cgate.cbus.app.LabelSupportingApplication;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.Enumeration;
import java.util.StringTokenizer;

public final class GetKfiCommand extends Command {
    public GetKfiCommand() {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Retrieve Key Function Indicators from a DLT Labelling unit");
    }
    
    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        String appAddr;
        AddressMatchSet ams;
        int unitId;
        try {
            appAddr = this.nextArg(st);
            ams = this.argAsApplicationObjects(appAddr, resp, "<application>", ctx);
            unitId = this.argAsInteger(this.nextArg(st), resp, "<unit-id>", 0, 255);
            this.noMoreArgs(st, resp);
        }
        catch (ArgException e1) {
            return false;
        }
        final Enumeration mos = ams.matches.elements();
        while (mos.hasMoreElements()) {
            final ManagedObject mo = (ManagedObject)mos.nextElement();
            // A match that is not a LabelSupportingApplication gets 402 with the raw argument text
            // rather than the object's address, and the loop moves on.
            if (!(mo instanceof LabelSupportingApplication)) {
                resp.setResponse(402, appAddr);
            }
            else {
                final LabelSupportingApplication app = (LabelSupportingApplication)mo;
                try {
                    final KfiQuery q = new KfiQuery(resp.createInfo());
                    q.attach(ManagedObject.contextFromMessage(resp.createInfo()), app.getNetwork());
                    q.setUnitId(unitId);
                    try {
                        q.send();
                        // Exactly one reply line is accepted. Zero lines gives "No response." and
                        // two or more gives "Too many responses.", both as 524 signed with the
                        // application.
                        if (q.getLineCount() == 0) {
                            resp.setResponseWithSignature(524, app.signature, "No response.");
                        }
                        else if (q.getLineCount() > 1) {
                            resp.setResponseWithSignature(524, app.signature, "Too many responses.");
                        }
                        else {
                            final String respStr = q.getLine(0);
                            final int[] kfis = KfiQuery.parseKfiValues(respStr);
                            // A null parse result becomes a MethodException, which the outer catch
                            // reports as 408 with this message.
                            if (kfis == null) {
                                throw new MethodException("Could not extract KFI values");
                            }
                            // Reads indices 0..7, so the parsed array needs at least eight values.
                            // Names are 1-based: for example, kfis[0] = 12 becomes the line
                            // kfi1=12 with code 300.
                            for (int i = 0; i < 8; ++i) {
                                resp.setResponse(300, new StringBuilder().append("kfi").append(String.valueOf(i + 1)).append("=").append(kfis[i]).toString());
                            }
                        }
                    }
                    catch (CBusCommandException e5) {
                        // Wrapping the send failure in a MethodException routes it to the 408
                        // handler below.
                        throw new MethodException("command failed: " + e5.getMessage());
                    }
                }
                catch (MethodParameterException e2) {
                    resp.setResponse(405, appAddr + " (" + e2.getMessage() + ")");
                }
                catch (MethodException e3) {
                    resp.setResponse(408, appAddr + " (" + e3.getMessage() + ")");
                }
                catch (NumberFormatException e4) {
                    resp.setResponse(405, appAddr + " (" + e4.getMessage() + ")");
                }
            }
        }
        // Returns false on every path; outcomes reach the caller only through resp.
        return false;
    }
}
