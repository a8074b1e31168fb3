package unnamed;

import com.brinono.cgate.config.ConfigUnknownParameterException;

import java.util.Hashtable;

/**
 * The parameters a project or a network sets for itself, over the global configuration.
 */
public final class ConfigContext
{

    public ConfigContext()
    {
        entries = new Hashtable<>();
    }

    public final boolean contains(String s)
    {
        return entries.containsKey(s);
    }

    /**
     * Adds a copy of the item to this context and returns the copy, which then holds this
     * context's value.
     */
    public final ConfigItem add(ConfigItem configitem)
    {
        // The copy keeps this context's value off the item passed in. An entry with the same name
        // is replaced.
        ConfigItem configitem1 = new ConfigItem(configitem);
        entries.put(configitem1.name, configitem1);
        return configitem1;
    }

    public final ConfigItem get(String s)
        throws ConfigUnknownParameterException
    {
        // Throws rather than returning null; call contains to test first.
        ConfigItem configitem = entries.get(s);
        if(configitem == null)
            throw new ConfigUnknownParameterException((new StringBuilder("Unknown parameter: ")).append(s).toString());
        return configitem;
    }

    public final String getValue(String s)
        throws ConfigUnknownParameterException
    {
        // May be null when the item has no value set.
        return get(s).value;
    }

    public final void remove(String s)
        throws ConfigUnknownParameterException
    {
        // An unknown name throws, so removing the same name twice fails the second time.
        if(entries.remove(s) == null)
            throw new ConfigUnknownParameterException((new StringBuilder("Unknown parameter: ")).append(s).toString());
    }

    /**
     * This is public: items put here directly are not copied the way add copies them.
     */
    public Hashtable<String, ConfigItem> entries;
}
