package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * The "net" command: "NET OPEN <net-address>" and "NET CLOSE <net-address>|*" as the help texts of
 * NetOpenCommand and NetCloseCommand give them.
 */
public final class NetCommand extends Command {
    private final NetOpenCommand openCommand = new NetOpenCommand();
    private final NetCloseCommand closeCommand = new NetCloseCommand();

    public NetCommand() {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Open or close networks");
        this.setHelpText(new String[] { "syntax: NET OPEN <net-address>", "syntax: NET CLOSE <net-address>|*" });
    }

    /**
     * Registers the command under "net".
     */
    public static void register() {
        CommandRegistry.register("net", new NetCommand());
    }

    @Override
    protected boolean runCommand(final AccessContext ctx, final StringTokenizer st, final Response resp) {
        final String sub = nextArg(st);
        if ("open".equalsIgnoreCase(sub)) {
            return this.openCommand.runCommand(ctx, st, resp);
        }
        if ("close".equalsIgnoreCase(sub)) {
            return this.closeCommand.runCommand(ctx, st, resp);
        }
        if (sub == null) {
            syntaxErrorMissingParam(resp, "open|close");
        }
        else {
            syntaxErrorInvalidParam(resp, "open|close", sub);
        }
        return false;
    }
}
