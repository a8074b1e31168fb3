/*
 * Writes up to eight values to one page of parameters on each CBusUnit an address resolves to. It
 * refuses at once unless the allow-recall-write setting is yes, which is the default. It then
 * parses the address, the page and the values, each number decimal or $-prefixed hex, and page and
 * values must lie in 0..255. Each matched unit gets its own UnitParamWriteCommand. The outcome is
 * reported as 200; as 522 for no reply or a negative acknowledge; or as 401 if sending throws.
 * Other matched objects are skipped with no response.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;

import java.util.Enumeration;
import java.util.StringTokenizer;

public final class WriteUnitParamsCommand extends Command {
    public WriteUnitParamsCommand() {
        this.accessControl = new AccessLevel(5);
    }
    
    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        // Checked before any argument is read; any value other than yes, in any letter case,
        // answers 420.
        if (!GlobalConfig.get("allow-recall-write", "yes").equalsIgnoreCase("yes")) {
            resp.setResponse(420, null);
            return false;
        }
        // hexMax bounds the page and decimalMax bounds the values; both are 255 whatever base the
        // input used.
        final int hexMax = 255;
        final int decimalMax = 255;
        String address = this.nextArg(st);
        if (address == null) {
            this.syntaxError(resp);
            return false;
        }
        int base = 10;
        String pageStr = this.nextArg(st);
        if (pageStr == null) {
            this.syntaxError(resp);
            return false;
        }
        // a leading '$' marks a hexadecimal value
        if (pageStr.startsWith("$")) {
            pageStr = pageStr.substring(1);
            base = 16;
        }
        int page;
        try {
            // Example: $1F becomes 1F in base 16, which is 31. Input -5 parses and is rejected
            // later by the page range check.
            page = Integer.parseInt(pageStr, base);
        }
        catch (NumberFormatException e) {
            this.syntaxError(resp);
            return false;
        }
        int count = 0;
        int end;
        // end starts at 8 but is overwritten with the page before its first read.
        final int maxParams = end = 8;
        final int[] params = new int[maxParams];
        // Stops after eight values, and extra tokens are left unread and ignored. count ends as
        // the number of values stored, possibly 0; unfilled slots of params stay 0.
        for (; st.hasMoreTokens() && count < maxParams; ++count) {
            String value = st.nextToken();
            int base2 = 10;
            if (value == null) {
                this.syntaxError(resp);
                return false;
            }
            if (value.startsWith("$")) {
                value = value.substring(1);
                base2 = 16;
            }
            try {
                final int n = count;
                final int n2 = Integer.parseInt(value, base2);
                params[n] = n2;
                // The value is stored before the range test, but a failure returns at once. For
                // example, $100 is 256 and fails with a syntax error.
                if (params[n] < 0 || params[n] > decimalMax) {
                    this.syntaxError(resp);
                    return false;
                }
                continue;
            }
            catch (NumberFormatException e) {
                this.syntaxError(resp);
                return false;
            }
        }
        end = page;
        // The page range is checked only after all the values parse, and failure answers 405
        // rather than a syntax error.
        if (end > hexMax || end < 0) {
            resp.setResponse(405, null);
            return false;
        }
        new AddressResolver();
        AddressMatchSet ams;
        try {
            ams = AddressResolver.resolve(ctx.getAddressBase(), address, false, null);
        }
        catch (AddressParseException e2) {
            resp.setResponse(401, e2.getMessage());
            return false;
        }
        // A null match set is reported as 401, without the message that a parse failure carries.
        if (ams == null) {
            resp.setResponse(401, null);
            return false;
        }
        final Enumeration mos = ams.matches.elements();
        while (mos.hasMoreElements()) {
            final ManagedObject mo = (ManagedObject)mos.nextElement();
            // Matched objects that are not CBusUnit get no response at all.
            if (mo instanceof CBusUnit) {
                final CBusUnit unit = (CBusUnit)mo;
                try {
                    final int unitAddr = unit.getUnitAddress();
                    final UnitParamWriteCommand upwc = new UnitParamWriteCommand();
                    upwc.listener = ctx.getSession();
                    upwc.setNetwork(unit.getNetwork());
                    // The page is passed in both the second and third positions; count tells how
                    // many of the eight params slots were filled.
                    upwc.setParameter(unitAddr, end, end, params, count);
                    upwc.send();
                    // Only a completed write reaches the negative-acknowledge test. Success also
                    // logs the unit's signature before answering 200.
                    if (!upwc.isComplete()) {
                        resp.setResponseWithSignature(522, null, unit.signature.getAddress() + ": No response received");
                    }
                    else if (upwc.isNegativeAck()) {
                        resp.setResponseWithSignature(522, null, unit.signature.getAddress() + ": Negative Acknowledge response received");
                    }
                    else {
                        EventLogger.logSignature(unit.signature);
                        resp.setResponseWithSignature(200, null, unit.signature.getAddress());
                    }
                }
                catch (CBusCommandException e3) {
                    // The exception reports itself and the unit gets 401; the loop continues with
                    // the next match.
                    e3.report();
                    resp.setResponseWithSignature(401, null, unit.signature.getAddress());
                }
            }
        }
        return false;
    }
}
