/*
 * Handles dbrename: takes an address and the rest of the line as a required, dequoted tag name.
 * Both go to TagSetCommand.setField with the field "TagName", so a rename follows the same lookup,
 * update, index rebuild and error responses as dbset.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dbrename <address> <tag name>": gives the object at an address a new tag name.
 */
public final class TagRenameCommand extends Command
{
    public TagRenameCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Change the tag name of a tag database object");
        this.setHelpText(new String[] { "syntax: DBRENAME <address> <tag name>", "The tag name may be given in double quotes." });
        CommandRegistry.register("dbrename", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String address;
        String tagName;
        try
        {
            address = argAsString(nextArg(st), resp, "address");
            // Because the tag name is the whole remainder of the line, a quoted name can contain
            // spaces.
            tagName = remainingArgsAsDequotedString(st, resp, "tag name", false);
        }
        catch (ArgException e)
        {
            return false;
        }
        return TagSetCommand.setField(ctx, resp, address, "TagName", tagName);
    }
}
