package unnamed;

/**
 * Reads the global configuration.
 */
public final class GlobalConfig
{

    /**
     * The value of a parameter as loaded or set, or the given default when it has none.
     */
    public static String get(String s, String s1)
    {
        // s is the parameter name and s1 is the default returned when it has no value.
        return ConfigRegistry.instance.getValue(s, s1);
    }
}
