/*
 * Implements the dbadd command. The two arguments are parsed with the helpers TagCommandHandler
 * shares, and the path is looked up in the tag database of the session's project or of the project
 * it names. A new child element is then added under the single object found. Failures reply 401;
 * on success the database is marked dirty, the parent path is logged and 301 replies the new
 * object's OID.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagUpdateException;
import com.brinono.cgate.tag.model.OIDType;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbadd <path> <element>": adds a new element under the object at a path and gives its OID.
 */
public final class TagAddCommand extends Command
{
    public TagAddCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Add an element to the tag database");
        this.setHelpText(new String[] { "syntax: DBADD <path> <element>", "Adds a new <element> (e.g. Group) under the object at <path> and gives its OID." });
        CommandRegistry.register("dbadd", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String[] args = TagCommandHandler.onlyArgs(this, st, resp, "path", "element");
        if (args == null)
        {
            return false;
        }
        String path = args[0];
        String element = args[1];
        TagDatabase db = TagCommandHandler.database(ctx, path);
        Vector<Object> found = TagCommandHandler.findObjects(db, path, resp);
        if (found == null)
        {
            return false;
        }
        // Adding needs exactly one parent that carries an OID, so a path matching several objects,
        // or a plain value, is refused.
        if (found.size() != 1 || !(found.get(0) instanceof OIDType))
        {
            resp.setResponse(401, path + " (not a single object)");
            return false;
        }
        OIDType child;
        try
        {
            child = db.addChild((OIDType)found.get(0), element);
        }
        catch (TagUpdateException e)
        {
            // The database's own refusal message, for example for an element it will not add, is
            // passed back with 401.
            resp.setResponse(401, e.getMessage());
            return false;
        }
        // Only reached after a successful add, so a failed add leaves the dirty flag and the
        // change log untouched; the log records the parent path, not the child's.
        db.dirty = true;
        db.logTagAddress(path);
        resp.setResponse(301, "OID=" + child.getOID());
        // Success returns false just as failure does; the outcome is carried only by the response
        // code.
        return false;
    }
}
