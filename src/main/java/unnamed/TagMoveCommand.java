package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbmove <address> <new address>": moves a tagged object (e.g. a group) to another number.
 */
public final class TagMoveCommand extends Command
{
    public TagMoveCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Give a tag database object a new address");
        this.setHelpText(new String[] { "syntax: DBMOVE <address> <new address>", "e.g. DBMOVE 254/56/12 13 moves group 12 to 13, keeping its tags." });
        CommandRegistry.register("dbmove", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String address;
        String newAddress;
        try
        {
            address = argAsString(nextArg(st), resp, "address");
            newAddress = argAsString(nextArg(st), resp, "new address");
            noMoreArgs(st, resp);
        }
        catch (ArgException e)
        {
            return false;
        }
        TagDatabase db = TagCommandHandler.database(ctx, address);
        Vector<Object> existing = db == null ? null : db.tryFindObjects(address.substring(0, address.lastIndexOf('/') + 1) + newAddress);
        if (existing != null && existing.size() > 0)
        {
            resp.setResponse(401, newAddress + " (address in use)");
            return false;
        }
        return TagSetCommand.setField(ctx, resp, address, "Address", newAddress);
    }
}
