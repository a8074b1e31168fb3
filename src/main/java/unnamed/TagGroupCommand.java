package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Group;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbgroups <network>/<application>": Lists the groups of an application in the tag database.
 */
public final class TagGroupCommand extends Command
{
    public TagGroupCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the groups of an application in the tag database.");
        this.setHelpText(new String[] { "syntax: DBGROUPS <NETWORK>/<APPLICATION>", "Lists the groups of an application in the tag database." });
        CommandRegistry.register("dbgroups", this);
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
            if (!(o instanceof Application))
            {
                continue;
            }
            Group[] groups = ((Application)o).getGroup();
            for (int i = 0; i < groups.length; i++)
            {
                resp.setResponse(300, address + "/" + groups[i].getAddress() + " TagName=" + groups[i].getTagName());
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
