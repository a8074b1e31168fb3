/*
 * Implements dblist over the tag database's name index. Entries whose tag names start with the
 * optional prefix are replied with their address and tag name, one 300 line each, and no match at
 * all gives 401.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * "dblist [<prefix>]": the tag names (starting with the prefix) and their addresses.
 */
public final class TagListCommand extends Command
{
    public TagListCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("List the tag names in the tag database");
        this.setHelpText(new String[] { "syntax: DBLIST [<prefix>]", "Lists the tag names starting with <prefix> (all without one) and their addresses." });
        CommandRegistry.register("dblist", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        // The prefix is optional and any further tokens are not read; a null prefix is passed on
        // unchanged, which the help text describes as listing every tag.
        String prefix = nextArg(st);
        // No path is given, so the database is always the session project's.
        TagDatabase db = TagCommandHandler.database(ctx, null);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        ArrayList<IndexEntry> entries = db.getIndexEntries(prefix);
        if (entries.isEmpty())
        {
            resp.setResponse(401, "No tags found");
            return false;
        }
        for (IndexEntry entry : entries)
        {
            // Each entry's item is cast to a tagged entity to read its name; the address comes
            // from the index entry, not from the object.
            resp.setResponse(300, entry.address + " TagName=" + ((TaggedCBusEntityType)entry.item).getTagName());
        }
        return false;
    }
}
