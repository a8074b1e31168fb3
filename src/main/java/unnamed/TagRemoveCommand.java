/*
 * Handles dbremoveproperty: takes exactly an address and a property name, finds every object at
 * the address, and removes each property of that name from every tagged object that has a display.
 * Each property is taken out of the OID index before it leaves the display. Objects that are not
 * tagged, or that have no display, are skipped without a message; only a total count of zero gives
 * the not-found error.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.Display;
import com.brinono.cgate.tag.model.Property;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * "dbremoveproperty <address> <name>": removes a display property of a tagged object.
 */
public final class TagRemoveCommand extends Command
{
    public TagRemoveCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Remove a display property of a tag database object");
        this.setHelpText(new String[] { "syntax: DBREMOVEPROPERTY <address> <name>", "Removes the named display property." });
        CommandRegistry.register("dbremoveproperty", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String[] args = TagCommandHandler.onlyArgs(this, st, resp, "address", "name");
        if (args == null)
        {
            return false;
        }
        String address = args[0];
        String name = args[1];
        TagDatabase db = TagCommandHandler.database(ctx, address);
        Vector<Object> found = TagCommandHandler.findObjects(db, address, resp);
        if (found == null)
        {
            return false;
        }
        int removed = 0;
        for (Object o : found)
        {
            if (!(o instanceof TaggedCBusEntityType))
            {
                continue;
            }
            Display display = ((TaggedCBusEntityType)o).getDisplay();
            if (display == null)
            {
                continue;
            }
            Property[] properties = display.getProperty();
            for (int i = 0; i < properties.length; i++)
            {
                if (name.equals(properties[i].getName()))
                {
                    db.removeFromOidIndex(properties[i]);
                    display.removeProperty(properties[i]);
                    removed++;
                }
            }
        }
        if (removed == 0)
        {
            resp.setResponse(401, name + " not found");
            return false;
        }
        // Unlike dbproperty, this marks the database dirty without a full index rebuild, because
        // each removed property was already taken out of the OID index above.
        db.dirty = true;
        db.logTagAddress(address);
        ok(resp);
        return false;
    }
}
