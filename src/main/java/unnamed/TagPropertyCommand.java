/*
 * Handles dbproperty: parses an address, a property name and an optional value made of the rest of
 * the line, then resolves the address to exactly one tagged object. It reads or writes the named
 * property in that object's display. Reading needs the property to exist already; writing first
 * creates the display and the property when they are absent. After a write the database is marked
 * dirty, its indexes are rebuilt and the address is logged, in that order, before the ok response.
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
 * "dbproperty <address> <name> [<value>]": reads or sets a display property of a tagged object.
 */
public final class TagPropertyCommand extends Command
{
    public TagPropertyCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Read or set a display property of a tag database object");
        this.setHelpText(new String[] { "syntax: DBPROPERTY <address> <name> [<value>]", "Without a value the property is read, with one it is set." });
        CommandRegistry.register("dbproperty", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String address;
        String name;
        String value;
        try
        {
            address = argAsString(nextArg(st), resp, "address");
            name = argAsString(nextArg(st), resp, "name");
            // The true flag lets the value be left out, and a null value then selects read mode;
            // dbset and dbrename pass false because their value is required.
            value = remainingArgsAsDequotedString(st, resp, "value", true);
        }
        catch (ArgException e)
        {
            return false;
        }
        // db goes to findObjects without a null check; a null result means a response has already
        // been written, so this method only returns.
        TagDatabase db = TagCommandHandler.database(ctx, address);
        Vector<Object> found = TagCommandHandler.findObjects(db, address, resp);
        if (found == null)
        {
            return false;
        }
        // A path that matches several objects, or an object that is not tagged, is refused,
        // because a property belongs to a single object's display.
        if (found.size() != 1 || !(found.get(0) instanceof TaggedCBusEntityType))
        {
            resp.setResponse(401, address + " (not a single tagged object)");
            return false;
        }
        TaggedCBusEntityType object = (TaggedCBusEntityType)found.get(0);
        Display display = object.getDisplay();
        Property property = null;
        if (display != null)
        {
            Property[] properties = display.getProperty();
            for (int i = 0; i < properties.length; i++)
            {
                // The loop does not stop at the first match, so if two properties share a name,
                // the last one is read or updated.
                if (name.equals(properties[i].getName()))
                {
                    property = properties[i];
                }
            }
        }
        if (value == null)
        {
            if (property == null)
            {
                resp.setResponse(401, name + " not found");
            }
            else
            {
                resp.setResponse(300, address + " " + name + "=" + property.getValue());
            }
            return false;
        }
        if (display == null)
        {
            display = new Display();
            object.setDisplay(display);
        }
        if (property == null)
        {
            property = new Property();
            property.setName(name);
            display.addProperty(property);
        }
        property.setValue(value);
        db.dirty = true;
        db.rebuildIndexes();
        db.logTagAddress(address);
        ok(resp);
        return false;
    }
}
