/*
 * Implements dbdelete. Each object matched by the path is detached from its owner by reflection,
 * and the command succeeds if at least one was detached. remove first tries a remove<Type>(child)
 * method on the owner. Failing that, it looks for a getter that returns that exact child and
 * clears it through the matching setter. After any deletion the database is marked dirty, its
 * indexes are rebuilt and the path is logged.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;

import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import org.exolab.castor.xml.XMLClassDescriptor;

/**
 * "dbdelete <path>": removes the objects at a path from the tag database.
 */
public final class TagDeleteCommand extends Command
{
    public TagDeleteCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Delete objects from the tag database");
        this.setHelpText(new String[] { "syntax: DBDELETE <path>", "Removes the objects at <path> with everything below them." });
        CommandRegistry.register("dbdelete", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String path = TagCommandHandler.onlyArg(this, st, resp, "path");
        if (path == null)
        {
            return false;
        }
        TagDatabase db = TagCommandHandler.database(ctx, path);
        if (db == null)
        {
            TagCommandHandler.noDatabaseError(resp);
            return false;
        }
        Vector<Object> found = new Vector<Object>();
        Vector<Object> owners = new Vector<Object>();
        try
        {
            // found and owners come back in step, so owners.get(i) is the owner of found.get(i).
            db.resolveObjectsDetailed(path, found, owners, new Vector<XMLClassDescriptor>(), new Vector<XMLClassDescriptor>());
        }
        catch (TagAddressException e)
        {
            resp.setResponse(401, path + " (" + e.getMessage() + ")");
            return false;
        }
        // Deletions are counted per object; if a path matches three groups and one cannot be
        // removed, the reply is "2 deleted".
        int deleted = 0;
        for (int i = 0; i < found.size(); i++)
        {
            if (remove(owners.get(i), found.get(i)))
            {
                deleted++;
            }
        }
        // When nothing was removed the reply is 401, and the dirty flag, indexes and log are left
        // untouched.
        if (deleted == 0)
        {
            resp.setResponse(401, path + " (can not be deleted)");
            return false;
        }
        db.dirty = true;
        // The indexes are rebuilt after the objects are detached, so they are made from the tree
        // without them.
        db.rebuildIndexes();
        db.logTagAddress(path);
        resp.setResponse(200, deleted + " deleted");
        return false;
    }

    /**
     * Takes a child out of its owner: from a list through remove<Element>, else a single child
     * through set<Element>(null).
     */
    private static boolean remove(Object owner, Object child)
    {
        // A null owner means the object has no parent to take it out of.
        if (owner == null || child == null)
        {
            return false;
        }
        Class<?> type = child.getClass();
        try
        {
            // The method is found from the child's runtime class: a Group child needs
            // removeGroup(Group) on the owner.
            Method m = owner.getClass().getMethod("remove" + type.getSimpleName(), type);
            // Only a Boolean true result counts; a false result, or the null that a void method
            // returns, counts as no deletion.
            return Boolean.TRUE.equals(m.invoke(owner, child));
        }
        catch (NoSuchMethodException e)
        {
        }
        catch (Exception e)
        {
            return false;
        }
        // Only a missing remove method falls through to this point; any other failure of the
        // remove call has already returned false.
        for (Method getter : owner.getClass().getMethods())
        {
            // Only getters with no arguments whose declared return type is exactly the child's
            // class qualify; a getter typed as a supertype is skipped.
            if (!getter.getName().startsWith("get") || getter.getParameterCount() != 0 || getter.getReturnType() != type)
            {
                continue;
            }
            try
            {
                // Identity, not equals, picks the getter, so an equal but distinct object in
                // another slot is not cleared.
                if (getter.invoke(owner) == child)
                {
                    // The setter name comes from the getter's, so getLevel leads to
                    // setLevel(Level), which is called with null to empty the slot.
                    owner.getClass().getMethod("set" + getter.getName().substring(3), type).invoke(owner, (Object)null);
                    return true;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }
        return false;
    }
}
