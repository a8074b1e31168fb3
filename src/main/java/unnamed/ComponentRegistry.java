/*
 * Maps top-level server objects by name so that callers can look them up. One object may sit under
 * several names, and unregister drops every one of them.
 */
package unnamed;

import com.brinono.cgate.sys.NameHashtable;

import java.util.Iterator;

/**
 * The top-level objects of the server by name (names match without regard to case).
 */
public final class ComponentRegistry
{

    public static void register(String s, ManagedObject managedobject)
    {
        objects.put(s, managedobject);
    }

    public static void unregister(ManagedObject managedobject)
    {
        // Locked while iterating, because removal goes through the values iterator; entries are
        // matched by identity, not equals.
        synchronized(objects)
        {
            for(Iterator<Object> iterator = objects.values().iterator(); iterator.hasNext();)
                if(iterator.next() == managedobject)
                    iterator.remove();
        }
    }

    public static ManagedObject find(String s)
    {
        // A null name answers null without touching the table.
        if(s == null)
            return null;
        return (ManagedObject)objects.get(s);
    }

    public static int count()
    {
        return objects.size();
    }

    private static final NameHashtable objects = new NameHashtable();
}
