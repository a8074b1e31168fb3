package unnamed;

import java.util.Vector;

/**
 * The objects an address matched, in the order they were found; an object is held once.
 */
public final class AddressMatchSet
{

    public final void add(ManagedObject managedobject)
    {
        // Nulls are skipped. Because contains uses equals, an object reached by two paths is held
        // only once, at its first position.
        if(managedobject != null && !matches.contains(managedobject))
            matches.addElement(managedobject);
    }

    /**
     * The i-th match, or null when there are not that many.
     */
    public final ManagedObject getMatch(int i)
    {
        // A negative or too-large index gives null instead of throwing.
        if(i < 0 || i >= matches.size())
            return null;
        else
            return matches.elementAt(i);
    }

    public Vector<ManagedObject> matches = new Vector<>();
}
