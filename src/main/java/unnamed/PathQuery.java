package unnamed;

/**
 * One step of a tag path walk: the object reached, its parent, the path so far and the rest.
 */
public final class PathQuery
{
    /**
     * One query per step of the walk. Fields are public and set by the walker.
     */
    public TagDatabase database;
    public String path;
    public String remaining;
    public Object object;
    public Object parent;
    /**
     * A null filterField means no filter, and toString then leaves the filter out.
     */
    public String filterField;
    public String filterValue;

    public PathQuery(TagDatabase database)
    {
        this.database = database;
    }

    @Override
    public String toString()
    {
        return "path=" + path + " remaining=" + remaining + " object=" + (object == null ? null : object.getClass().getSimpleName())
                + (filterField == null ? "" : " filter=" + filterField + "=" + filterValue);
    }
}
