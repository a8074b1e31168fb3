package unnamed;

/**
 * A source of the tag name and tag OID of an object address, used to describe objects.
 */
public interface TagNameSource
{

    /**
     * Both methods take a single object address, not a tag path.
     */
    public abstract String getTagName2(String address);

    public abstract String getTagOid(String address);
}
