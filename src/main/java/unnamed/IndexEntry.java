package unnamed;

/**
 * An entry of the tag database indexes: the item, its parent and its address key.
 */
public final class IndexEntry
{
    public Object parent;
    public Object item;
    public String address;

    /**
     * The constructor stores the arguments as given; all fields stay public and mutable.
     */
    public IndexEntry(Object parent, Object item, String address)
    {
        this.parent = parent;
        this.item = item;
        this.address = address;
    }
}
