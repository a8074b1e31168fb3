/*
 * Handles dbfind: the whole rest of the line, dequoted, is the tag name, which must match a key in
 * the tag name index exactly. Each matching entry gives a 300 line with its stored address and a
 * description of its item; no match gives a 401. The TreeMap compares strings exactly, so a prefix
 * or a name in different case finds nothing.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dbfind <tag name>": the addresses of the objects that carry a tag name.
 */
public final class TagSearchCommand extends Command
{
    public TagSearchCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Find the objects with a tag name");
        this.setHelpText(new String[] { "syntax: DBFIND <tag name>", "The tag name may be given in double quotes." });
        CommandRegistry.register("dbfind", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String tagName;
        try
        {
            tagName = remainingArgsAsDequotedString(st, resp, "tag name", false);
        }
        catch (ArgException e)
        {
            return false;
        }
        // No address is passed, so the database is chosen from the session alone.
        TagDatabase db = TagCommandHandler.database(ctx, null);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Object[] entries = db.tagNameIndex.find(tagName);
        if (entries == null)
        {
            resp.setResponse(401, tagName + " not found");
            return false;
        }
        for (int i = 0; i < entries.length; i++)
        {
            IndexEntry entry = (IndexEntry)entries[i];
            resp.setResponse(300, entry.address + " " + TagCommandHandler.describe(entry.item));
        }
        return false;
    }
}
