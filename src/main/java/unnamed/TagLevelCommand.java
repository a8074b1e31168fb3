/*
 * Lists level tags for dblevels. TagListingCommand resolves the address and calls list on each
 * object found. This class replies the levels of each Group or NetVar and returns their number, so
 * an address holding no levels ends in the base class's "Nothing found" reply.
 */
package unnamed;

import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.tag.model.Group;
import com.brinono.cgate.tag.model.Level;
import com.brinono.cgate.tag.model.NetVar;

/**
 * "dblevels <network>/<application>/<group>": Lists the level tags of a group or network variable in the tag database.
 */
public final class TagLevelCommand extends TagListingCommand
{
    public TagLevelCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the level tags of a group or network variable in the tag database.");
        this.setHelpText(new String[] { "syntax: DBLEVELS <NETWORK>/<APPLICATION>/<GROUP>", "Lists the level tags of a group or network variable in the tag database." });
        CommandRegistry.register("dblevels", this);
    }

    @Override
    int list(Object o, String address, Response resp)
    {
        Level[] levels;
        // Groups and network variables both carry levels, and any other object adds none.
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
            return 0;
        }
        for (int i = 0; i < levels.length; i++)
        {
            // Each line adds the level's value, in the form "<address>/<level address>
            // TagName=<name> Value=<value>".
            resp.setResponse(300, address + "/" + levels[i].getAddress() + " TagName=" + levels[i].getTagName() + " Value=" + levels[i].getValue());
        }
        return levels.length;
    }
}
