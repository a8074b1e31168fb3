package unnamed;

/**
 * One configuration parameter: its name, default, current value and what it may be used for.
 */
public final class ConfigItem
{

    /**
     * s2 holds flag letters in any order: u updatable, p project, n network, o obsolete. Other
     * letters are ignored. "pn" gives a parameter both may hold that is not updatable. s2 must not
     * be null.
     */
    ConfigItem(String s, String s1, String s2)
    {
        name = s;
        defaultValue = s1;
        // No value at first, so hasValue is false until one is assigned.
        value = null;
        updatable = s2.indexOf('u') >= 0;
        projectParameter = s2.indexOf('p') >= 0;
        networkParameter = s2.indexOf('n') >= 0;
        obsolete = s2.indexOf('o') >= 0;
    }

    ConfigItem(ConfigItem configitem)
    {
        name = configitem.name;
        defaultValue = configitem.defaultValue;
        // The value is copied too, so a copy starts with the source's current value.
        value = configitem.value;
        updatable = configitem.updatable;
        projectParameter = configitem.projectParameter;
        networkParameter = configitem.networkParameter;
        obsolete = configitem.obsolete;
    }

    public final boolean hasValue()
    {
        return value != null;
    }

    /**
     * Ends the use of an item handed out by the registry: the copy no longer carries a value.
     */
    public final void release()
    {
        value = null;
    }

    public final boolean isObsolete()
    {
        return obsolete;
    }

    public final boolean isUpdatable()
    {
        return updatable;
    }

    /**
     * Only parameters that a project or a network may hold take effect in their settings.
     */
    public final boolean isEnabled()
    {
        return projectParameter || networkParameter;
    }

    /**
     * Only value can change after construction; the flags are fixed.
     */
    public final String name;
    public String value;
    final String defaultValue;
    final boolean updatable;
    final boolean projectParameter;
    final boolean networkParameter;
    final boolean obsolete;
}
