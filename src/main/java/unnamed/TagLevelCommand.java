package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.Group;
import com.brinono.cgate.tag.model.Level;
import com.brinono.cgate.tag.model.NetVar;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dblevels <network>/<application>/<group>": Lists the level tags of a group or network variable in the tag database.
 */
public final class TagLevelCommand extends Command
{
    public TagLevelCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the level tags of a group or network variable in the tag database.");
        this.setHelpText(new String[] { "syntax: DBLEVELS <NETWORK>/<APPLICATION>/<GROUP>", "Lists the level tags of a group or network variable in the tag database." });
        CommandRegistry.register("dblevels", this);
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
            Level[] levels;
            if (o instanceof Group)
            {
                levels = ((Group)o).getLevel();
            }
            else if (o instanceof NetVar)
            {
                levels = ((NetVar)o).getLevel();
            }
            else
            {
                continue;
            }
            for (int i = 0; i < levels.length; i++)
            {
                resp.setResponse(300, address + "/" + levels[i].getAddress() + " TagName=" + levels[i].getTagName() + " Value=" + levels[i].getValue());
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
