package unnamed;

/**
 * A tag database object found for an address, with the path it was found under.
 */
public final class PathResult
{
    public TagDatabase database;
    public Object object;
    public String path;

    /**
     * Holds the references as given and copies nothing.
     */
    public PathResult(TagDatabase database, Object object, String path)
    {
        this.database = database;
        this.object = object;
        this.path = path;
    }
}
