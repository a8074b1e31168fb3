/*
 * Implements dbget. The path is resolved to PathResult entries, each pairing a matched path with
 * the object found there, and each entry gets one 300 reply. Simple values are shown as
 * path=value, while model objects are summed up by TagCommandHandler.describe.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbget <path>": the values or objects at a path, e.g. "dbget 254/56/1/TagName".
 */
public final class TagGetCommand extends Command
{
    public TagGetCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Read values from the tag database");
        this.setHelpText(new String[] { "syntax: DBGET <path>", "Gives the value, or a description of each object, at <path>." });
        CommandRegistry.register("dbget", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String path = TagCommandHandler.onlyArg(this, st, resp, "path");
        if (path == null)
        {
            return false;
        }
        TagDatabase db = TagCommandHandler.database(ctx, path);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Vector<PathResult> results;
        try
        {
            results = db.findPathResults(path);
        }
        catch (TagAddressException e)
        {
            resp.setResponse(401, path + " (" + e.getMessage() + ")");
            return false;
        }
        // An empty result list sends no reply lines at all, and no error either.
        for (PathResult result : results)
        {
            Object value = result.object;
            // Strings, booleans, numbers and dates print as path=value, for example
            // "254/56/1/TagName=Kitchen"; anything else is treated as a model object.
            if (value instanceof String || value instanceof Boolean || value instanceof Number || value instanceof Date)
            {
                resp.setResponse(300, result.path + "=" + value);
            }
            else
            {
                // describe gives the class name, plus TagName and Address for tagged entities and
                // OID for objects that have one, as in "254/56/1 Group TagName=Kitchen Address=1
                // OID=...".
                resp.setResponse(300, result.path + " " + TagCommandHandler.describe(value));
            }
        }
        return false;
    }
}
