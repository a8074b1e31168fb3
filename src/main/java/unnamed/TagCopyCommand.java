/*
 * Implements dbcopy by cloning a tagged object through its XML form. The object and its owner are
 * resolved, and the object is written out as XML. The XML is read back as a new instance of the
 * same class, given the new address and added to the owner by reflection. Indexes are then
 * rebuilt, and only after that is the copy's OID read for the 301 reply.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.exolab.castor.xml.XMLClassDescriptor;

/**
 * "dbcopy <address> <new address>": copies a tagged object, with everything below it, beside
 * itself under a new address; the copy gets new OIDs.
 */
public final class TagCopyCommand extends Command
{
    public TagCopyCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Copy a tag database object");
        this.setHelpText(new String[] { "syntax: DBCOPY <address> <new address>", "e.g. DBCOPY 254/56/12 13 makes group 13 with the tags of group 12." });
        CommandRegistry.register("dbcopy", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String[] args = TagCommandHandler.onlyArgs(this, st, resp, "address", "new address");
        if (args == null)
        {
            return false;
        }
        String address = args[0];
        String newAddress = args[1];
        TagDatabase db = TagCommandHandler.database(ctx, address);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Vector<Object> found = new Vector<Object>();
        Vector<Object> owners = new Vector<Object>();
        try
        {
            // The detailed resolve fills parallel lists, so owners.get(i) is the parent of
            // found.get(i); the two descriptor lists are required by the call but not read here.
            db.resolveObjectsDetailed(address, found, owners, new Vector<XMLClassDescriptor>(), new Vector<XMLClassDescriptor>());
        }
        catch (TagAddressException e)
        {
            resp.setResponse(401, address + " (" + e.getMessage() + ")");
            return false;
        }
        // A copy needs exactly one tagged object and an owner to receive it, so an object without
        // a parent, or a path matching several objects, is refused.
        if (found.size() != 1 || !(found.get(0) instanceof TaggedCBusEntityType) || owners.get(0) == null)
        {
            resp.setResponse(401, address + " (not a single tagged object)");
            return false;
        }
        // The new address is checked as a sibling: for 254/56/12 and 13 the lookup is 254/56/13,
        // so an existing group 13 stops the copy.
        if (TagCommandHandler.addressInUse(db, address, newAddress, resp))
        {
            return false;
        }
        Object original = found.get(0);
        Object owner = owners.get(0);
        TaggedCBusEntityType copy;
        try
        {
            // The OIDs are left out of the copy, so that indexing gives it new ones.
            String xml = db.formatXml(CBusTagDatabase.toXml(original));
            // Reading the XML back with the original's class builds a separate object tree, so
            // later edits to the copy leave the original unchanged.
            copy = (TaggedCBusEntityType)CBusTagDatabase.fromXml(new StringReader(xml), original.getClass());
            copy.setAddress(newAddress);
            // The owner must have add<SimpleName>(type), for example addGroup(Group); a missing
            // method or a failing call ends in the catch with 408.
            owner.getClass().getMethod("add" + original.getClass().getSimpleName(), original.getClass()).invoke(owner, copy);
        }
        catch (Exception e)
        {
            resp.setResponse(408, "Can not copy " + address + " (" + e.getMessage() + ")");
            return false;
        }
        db.dirty = true;
        // The OID is read only after this rebuild, since the comment above has indexing give the
        // copy its new OIDs.
        db.rebuildIndexes();
        db.logTagAddress(address);
        resp.setResponse(301, "OID=" + ((OIDType)copy).getOID());
        return false;
    }
}
