/*
 * Gives each instance its own tag context, created at construction and returned by getTags.
 */
package unnamed;

public class TagHolder extends BaseObject
{

    public TagHolder()
    {
        tags = new ConfigContext();
    }

    public final ConfigContext getTags()
    {
        return tags;
    }

    public ConfigContext tags;
}
