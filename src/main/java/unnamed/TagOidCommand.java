/*
 * Handles dboid, which takes exactly one argument and looks up in either direction. An argument
 * starting with "!" is an OID; getTagAddresses may give several addresses for it, each written as
 * its own 300 line. Any other argument is an address, and getOidForAddress gives its OID. Either
 * lookup returning null gives a 401 that echoes the argument.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dboid <address>": the OID of the object at an address; "dboid !<oid>": the address of an OID.
 */
public final class TagOidCommand extends Command
{
    public TagOidCommand()
    {
        this.accessControl = new AccessLevel(2);
        this.setDescription("Look up the OID of an address, or the address of an OID");
        this.setHelpText(new String[] { "syntax: DBOID <address> | !<oid>", "Gives the OID of the object at an address, or the address of an OID." });
        CommandRegistry.register("dboid", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String address = TagCommandHandler.onlyArg(this, st, resp, "address");
        if (address == null)
        {
            return false;
        }
        // The database is chosen from the argument, so an OID argument also selects the database.
        TagDatabase db = TagCommandHandler.database(ctx, address);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        if (address.startsWith("!"))
        {
            // The argument is passed with its "!" prefix still on it.
            String[] addresses = db.getTagAddresses(address);
            if (addresses == null)
            {
                resp.setResponse(401, address);
                return false;
            }
            for (int i = 0; i < addresses.length; i++)
            {
                resp.setResponse(300, address + " Address=" + addresses[i]);
            }
            return false;
        }
        String oid = db.getOidForAddress(address);
        if (oid == null)
        {
            resp.setResponse(401, address);
            return false;
        }
        resp.setResponse(300, address + " OID=" + oid);
        return false;
    }
}
