package unnamed;

/**
 * A command syntax the server announces: its name and version.
 */
public final class CommandSyntax
{

    public CommandSyntax(String s, String s1)
    {
        // Neither argument is checked. CommandSyntaxRegistry passes the setting name and a
        // trimmed, non-empty version.
        name = s;
        version = s1;
    }

    /**
     * The version, after the name when asked for ("cmd-syntax=2.1" or "2.1").
     */
    public final String describe(boolean flag)
    {
        if(flag)
            return (new StringBuilder(name)).append("=").append(version).toString();
        else
            return version;
    }

    private String name;
    private String version;
}
