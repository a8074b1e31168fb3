package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * The TEST_RESPONSE command answers with the response code and text it is given, so that a
 * client can check how it handles each kind of response.
 */
public final class TestResponseCommand extends Command {

    public TestResponseCommand() {
        super();
        accessControl = new AccessLevel(1);
        setHelpText(new String[] { "syntax: TEST_RESPONSE <code> [<text>]",
                "Answers with response <code> (100 to 999) and the rest of the line as its text." });
    }

    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        int code;
        try {
            // Codes outside 100 to 999 are refused, and argAsInteger writes that reply itself.
            code = argAsInteger(nextArg(st), r, "<code>", 100, 999);
        } catch (ArgException e) {
            return false;
        }
        String text = remainingArgsAsDequotedString(st);
        // An empty remainder sends the code with null text rather than "".
        r.setResponse(code, text.length() > 0 ? text : null);
        return false;
    }
}
