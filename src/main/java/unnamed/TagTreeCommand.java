/*
 * Handles dbtree: resolves the start path to its objects, using "Installation" when no path is
 * given, and prints each object with all its descendants, depth first. list writes one 300 line
 * for an object, then recurses into the children from findChildren with two more spaces of indent.
 * A bad path gives a 401 with the address exception's message.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbtree [<path>]": the objects of the tag database below a path, one line each, indented by
 * depth.
 */
public final class TagTreeCommand extends Command
{
    public TagTreeCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Show the tag database as a tree");
        this.setHelpText(new String[] { "syntax: DBTREE [<path>]", "Lists the objects below <path> (the whole database without one)." });
        CommandRegistry.register("dbtree", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String path = nextArg(st);
        TagDatabase db = TagCommandHandler.database(ctx, path);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Vector<Object> roots;
        try
        {
            roots = db.findObjects(path == null ? "Installation" : path);
        }
        catch (TagAddressException e)
        {
            // With no argument, path is null here even though "Installation" was the path
            // searched.
            resp.setResponse(401, path + " (" + e.getMessage() + ")");
            return false;
        }
        for (Object root : roots)
        {
            list(db, root, "", resp);
        }
        return false;
    }

    private static void list(TagDatabase db, Object object, String indent, Response resp)
    {
        resp.setResponse(300, indent + TagCommandHandler.describe(object));
        // An object two levels below a root is printed after four spaces.
        for (Object child : db.findChildren(object, null))
        {
            list(db, child, indent + "  ", resp);
        }
    }
}
