/*
 * Lists applications for the dbapplications command. TagListingCommand parses the address, finds
 * the objects there and calls list on each one, adding up the counts. Only Network objects add
 * lines, one 300 line per application.
 */
package unnamed;

import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Network;

/**
 * "dbapplications <network>": Lists the applications of a network in the tag database.
 */
public final class TagApplicationCommand extends TagListingCommand
{
    public TagApplicationCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Lists the applications of a network in the tag database.");
        this.setHelpText(new String[] { "syntax: DBAPPLICATIONS <NETWORK>", "Lists the applications of a network in the tag database." });
        CommandRegistry.register("dbapplications", this);
    }

    @Override
    int list(Object o, String address, Response resp)
    {
        // Any other object counts zero, so an address that holds no networks ends in the base
        // class's "Nothing found" reply.
        if (!(o instanceof Network))
        {
            return 0;
        }
        Application[] apps = ((Network)o).getApplication();
        for (int i = 0; i < apps.length; i++)
        {
            // The line uses the network's own address, not the address typed; network 254 with
            // application 56 replies "254/56 TagName=...".
            resp.setResponse(300, ((Network)o).getAddress() + "/" + apps[i].getAddress() + " TagName=" + apps[i].getTagName());
        }
        return apps.length;
    }
}
