package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Network;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbapplications <network>": Lists the applications of a network in the tag database.
 */
public final class TagApplicationCommand extends Command
{
    public TagApplicationCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the applications of a network in the tag database.");
        this.setHelpText(new String[] { "syntax: DBAPPLICATIONS <NETWORK>", "Lists the applications of a network in the tag database." });
        CommandRegistry.register("dbapplications", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String address;
        try
        {
            address = argAsString(nextArg(st), resp, "address");
            noMoreArgs(st, resp);
        }
        catch (ArgException e)
        {
            return false;
        }
        TagDatabase db = TagCommandHandler.database(ctx, address);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Vector<Object> found;
        try
        {
            found = db.findObjects(address);
        }
        catch (TagAddressException e)
        {
            resp.setResponse(401, address + " (" + e.getMessage() + ")");
            return false;
        }
        int count = 0;
        for (Object o : found)
        {
            if (!(o instanceof Network))
            {
                continue;
            }
            Application[] apps = ((Network)o).getApplication();
            for (int i = 0; i < apps.length; i++)
            {
                resp.setResponse(300, ((Network)o).getAddress() + "/" + apps[i].getAddress() + " TagName=" + apps[i].getTagName());
                count++;
            }
        }
        if (count == 0)
        {
            resp.setResponse(401, "Nothing found at " + address);
        }
        return false;
    }
}
