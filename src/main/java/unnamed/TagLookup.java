package unnamed;

/**
 * A source of tag names for address resolution: gives the object addresses a tag path stands for.
 */
public interface TagLookup
{

    /**
     * @param project the project name, or null for the default project
     * @param path the path that holds tag names
     * @return the matching addresses, or null when there are none
     */
    public abstract String[] getTags(String project, String path);
}
