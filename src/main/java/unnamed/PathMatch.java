package unnamed;

import org.exolab.castor.xml.XMLClassDescriptor;

/**
 * A tag database object matched by a path walk, with its parent and their descriptors.
 */
public final class PathMatch
{
    /**
     * Filled in by the path walk. The object, parent and both descriptors may stay null.
     */
    public TagDatabase database;
    public Object object;
    public Object parent;
    public XMLClassDescriptor descriptor;
    public XMLClassDescriptor parentDescriptor;
    public String path;

    public PathMatch(TagDatabase database)
    {
        this.database = database;
    }

    @Override
    public String toString()
    {
        // A null object prints as "null" and does not throw.
        return "path=" + path + " object=" + (object == null ? null : object.getClass().getSimpleName());
    }
}
