/*
 * Implements dbsetxml. The XML block held in the response's output buffer is parsed as an
 * Installation, which then replaces the whole tag database of the session's project. The swap
 * happens only after parsing succeeds and the XML names a project. Then the database is marked
 * dirty, its indexes are rebuilt and the change is logged before an OK reply.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.Installation;

import java.io.StringReader;
import java.util.StringTokenizer;

/**
 * "dbsetxml <<END" followed by XML lines and END: replaces the tag database of the session's
 * project with the XML given.
 */
public final class TagImportCommand extends Command
{
    public TagImportCommand()
    {
        this.accessControl = new AccessLevel(5);
        this.setDescription("Replace the tag database with XML");
        this.setHelpText(new String[] { "syntax: DBSETXML <<<marker>", "The lines that follow, up to <marker>, are the new tag database (an Installation)." });
        CommandRegistry.register("dbsetxml", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        // The XML lines come from the response's output buffer, not from the tokenizer; a missing
        // or empty block is a syntax error.
        StringBuffer block = resp.getOutputBuffer();
        if (block == null || block.length() == 0)
        {
            syntaxError(resp, "No XML given");
            return false;
        }
        // With no path given, the database is chosen by the session's project alone.
        TagDatabase db = TagCommandHandler.database(ctx, null);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Installation installation;
        try
        {
            // Any parse failure, including XML whose root is not an Installation, replies 401 and
            // leaves the current database unchanged.
            installation = (Installation)CBusTagDatabase.fromXml(new StringReader(block.toString()), Installation.class);
        }
        catch (Exception e)
        {
            resp.setResponse(401, "Bad XML (" + e.getMessage() + ")");
            return false;
        }
        // A parsed Installation without a Project is refused before anything is replaced.
        if (installation.getProject() == null)
        {
            resp.setResponse(401, "No project in XML");
            return false;
        }
        db.installation = installation;
        db.dirty = true;
        // The indexes are rebuilt here because, until now, they were built from the installation
        // just replaced.
        db.rebuildIndexes();
        db.logTagChange("Installation", null, null);
        ok(resp);
        return false;
    }
}
