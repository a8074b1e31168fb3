/*
 * Lists groups for dbgroups. TagListingCommand finds the objects at the address and calls list on
 * each. This class replies one 300 line for each group of every Application found and returns how
 * many it sent.
 */
package unnamed;

import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Group;

/**
 * "dbgroups <network>/<application>": Lists the groups of an application in the tag database.
 */
public final class TagGroupCommand extends TagListingCommand
{
    public TagGroupCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the groups of an application in the tag database.");
        this.setHelpText(new String[] { "syntax: DBGROUPS <NETWORK>/<APPLICATION>", "Lists the groups of an application in the tag database." });
        CommandRegistry.register("dbgroups", this);
    }

    @Override
    int list(Object o, String address, Response resp)
    {
        // Objects that are not applications count zero; if every object does, the base class
        // replies "Nothing found".
        if (!(o instanceof Application))
        {
            return 0;
        }
        Group[] groups = ((Application)o).getGroup();
        for (int i = 0; i < groups.length; i++)
        {
            // Unlike dbapplications, the line starts with the address as typed, so 254/56 with
            // group 12 gives "254/56/12 TagName=...".
            resp.setResponse(300, address + "/" + groups[i].getAddress() + " TagName=" + groups[i].getTagName());
        }
        return groups.length;
    }
}
