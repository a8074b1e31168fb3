/*
 * Implements dbmove by rewriting the Address field of the object at the address, after checking
 * that no sibling already holds the new number. TagSetCommand.setField does the write, and its
 * result is this command's result.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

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
        String[] args = TagCommandHandler.onlyArgs(this, st, resp, "address", "new address");
        if (args == null)
        {
            return false;
        }
        String address = args[0];
        String newAddress = args[1];
        // The clash check looks beside the object: for 254/56/12 and 13 it searches 254/56/13.
        // With no database, addressInUse reports no clash and the move goes on.
        if (TagCommandHandler.addressInUse(TagCommandHandler.database(ctx, address), address, newAddress, resp))
        {
            return false;
        }
        // Moving only sets Address, so the object keeps its tags and children: group 12 becomes
        // group 13 with the same tags.
        return TagSetCommand.setField(ctx, resp, address, "Address", newAddress);
    }
}
