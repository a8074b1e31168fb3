/*
 * Records, per project, the access contexts that hold it, so a caller can ask whether some context
 * other than its own still uses a project. Projects and contexts are both compared by identity.
 * Two equal but distinct objects are therefore tracked apart.
 */
package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AccessContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Tracks which access contexts hold each project.
 */
public final class ProjectAccessControl
{
    private IdentityHashMap<Project, ArrayList<AccessContext>> holders = new IdentityHashMap<Project, ArrayList<AccessContext>>();

    public synchronized void grant(AccessContext context, Project project)
    {
        ArrayList<AccessContext> list = holders.get(project);
        if (list == null)
        {
            list = new ArrayList<AccessContext>();
            holders.put(project, list);
        }
        // A null context still leaves an entry for the project. A context granted twice is stored
        // once, so a single release drops it.
        if (context != null && !list.contains(context))
        {
            list.add(context);
        }
    }

    public synchronized void release(AccessContext context, Project project)
    {
        ArrayList<AccessContext> list = holders.get(project);
        if (list == null)
        {
            return;
        }
        // A null context releases every hold.
        if (context == null)
        {
            list.clear();
        }
        else
        {
            list.remove(context);
        }
        // Removing the emptied entry keeps released projects from lingering in the map.
        if (list.isEmpty())
        {
            holders.remove(project);
        }
    }

    /**
     * Whether a context other than the given one holds the project.
     */
    public synchronized boolean isInUse(Project project, AccessContext context)
    {
        ArrayList<AccessContext> list = holders.get(project);
        if (list == null)
        {
            return false;
        }
        // Example: with holders [A, B], asking with A returns true on reaching B. With holders
        // [A], asking with A returns false.
        for (AccessContext c : list)
        {
            if (c != context)
            {
                return true;
            }
        }
        return false;
    }
}
