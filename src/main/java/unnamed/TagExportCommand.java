/*
 * Implements dbgetxml. The optional path selects objects in the tag database, and without one the
 * whole Installation is taken. Each object is turned into XML and sent one line per response. Code
 * 343 marks each XML line and 344 closes the listing, so a client reads lines until it sees 344.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbgetxml [<path>]": the tag database, or the objects at a path, as XML.
 */
public final class TagExportCommand extends Command
{
    public TagExportCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Read the tag database as XML");
        this.setHelpText(new String[] { "syntax: DBGETXML [<path>]", "Gives the whole tag database, or the objects at <path>, as XML lines." });
        CommandRegistry.register("dbgetxml", this);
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
        Vector<Object> objects;
        try
        {
            // With no argument the root Installation is exported, and the null path has already
            // chosen the session's project database above.
            objects = db.findObjects(path == null ? "Installation" : path);
        }
        catch (TagAddressException e)
        {
            resp.setResponse(401, path + " (" + e.getMessage() + ")");
            return false;
        }
        try
        {
            for (Object o : objects)
            {
                // Both CRLF and LF line ends are split on, so no carriage return is left at the
                // end of a reply line.
                String[] lines = CBusTagDatabase.toXml(o).split("\r?\n");
                for (int i = 0; i < lines.length; i++)
                {
                    resp.setResponse(343, lines[i]);
                }
            }
        }
        catch (Exception e)
        {
            // A failure partway through leaves the 343 lines already sent in place and ends with
            // 408 instead of the 344 marker.
            resp.setResponse(408, "Can not write XML (" + e.getMessage() + ")");
            return false;
        }
        resp.setResponse(344, "end of XML");
        return false;
    }
}
