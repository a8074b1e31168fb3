package unnamed;

/**
 * Holds settings that are looked up by name.
 */
public interface ProjectHost
{
    /**
     * Looks up one setting by its name.
     */
    ConfigItem findProperty(String name);
}
