/*
 * Handles dbnetworks: picks the tag database from the session and an optional project argument,
 * then writes one 300 line for each network of the installation's project. Each line gives the
 * network's address and tag name, plus the interface type and address when the network has an
 * interface. A missing database, project or network list ends with an error response instead.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.Interface;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.Project;

import java.util.StringTokenizer;

/**
 * "dbnetworks [//PROJECT]": lists the networks of the tag database with their interfaces.
 */
public final class TagNetworkCommand extends Command
{
    public TagNetworkCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("List the networks in the tag database");
        this.setHelpText(new String[] { "syntax: DBNETWORKS [//<project>]", "Lists each network: address, tag name, interface type and address." });
        CommandRegistry.register("dbnetworks", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        TagDatabase db = TagCommandHandler.database(ctx, nextArg(st));
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        // Checks the installation for null first, so a database without one reports "No project in
        // database" rather than throwing.
        Project project = db.getInstallation() == null ? null : db.getInstallation().getProject();
        if (project == null)
        {
            resp.setResponse(401, "No project in database");
            return false;
        }
        Network[] networks = project.getNetwork();
        if (networks.length == 0)
        {
            resp.setResponse(401, "No networks in database");
            return false;
        }
        for (int i = 0; i < networks.length; i++)
        {
            Interface ifc = networks[i].getInterface();
            // A network with no interface gets a line that ends after its tag name.
            resp.setResponse(300, networks[i].getAddress() + " TagName=" + networks[i].getTagName()
                    + (ifc == null ? "" : " InterfaceType=" + ifc.getInterfaceType() + " InterfaceAddress=" + ifc.getInterfaceAddress()));
        }
        return false;
    }
}
