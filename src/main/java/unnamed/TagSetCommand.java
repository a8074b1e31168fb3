/*
 * Handles dbset and, through the static setField, dbrename. setField resolves the path to objects
 * and sets the named field on each in turn, with no rollback. If a later object is not an OIDType,
 * or its update fails, the earlier changes stay. In that case the database is marked dirty and its
 * indexes rebuilt before the error is returned. Only a complete pass also logs the path and
 * answers ok.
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
 * "dbset <path> <field> <value>": sets a field of the objects at a path.
 */
public final class TagSetCommand extends Command
{
    public TagSetCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Set a field in the tag database");
        this.setHelpText(new String[] { "syntax: DBSET <path> <field> <value>", "Sets <field> (e.g. TagName) of each object at <path> to <value>." });
        CommandRegistry.register("dbset", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String path;
        String field;
        String value;
        try
        {
            path = argAsString(nextArg(st), resp, "path");
            field = argAsString(nextArg(st), resp, "field");
            value = remainingArgsAsDequotedString(st, resp, "value", false);
        }
        catch (ArgException e)
        {
            return false;
        }
        return setField(ctx, resp, path, field, value);
    }

    /**
     * Sets the field of every object found at the path and rebuilds the indexes.
     */
    static boolean setField(AccessContext ctx, Response resp, String path, String field, String value)
    {
        TagDatabase db = TagCommandHandler.database(ctx, path);
        Vector<Object> found = TagCommandHandler.findObjects(db, path, resp);
        if (found == null)
        {
            return false;
        }
        boolean changed = false;
        // For example, with three objects where the second update throws, the first stays changed,
        // a 401 carries the exception text, and the third is never touched.
        for (Object o : found)
        {
            if (!(o instanceof OIDType))
            {
                if (changed)
                {
                    db.dirty = true;
                    db.rebuildIndexes();
                }
                resp.setResponse(401, path + " (not an object)");
                return false;
            }
            try
            {
                db.setField((OIDType)o, field, value);
                changed = true;
            }
            catch (TagUpdateException e)
            {
                if (changed)
                {
                    db.dirty = true;
                    db.rebuildIndexes();
                }
                resp.setResponse(401, e.getMessage());
                return false;
            }
        }
        // When found is empty the loop does nothing, and this still marks the database dirty,
        // rebuilds the indexes and answers ok.
        db.dirty = true;
        db.rebuildIndexes();
        db.logTagAddress(path);
        ok(resp);
        return false;
    }
}
