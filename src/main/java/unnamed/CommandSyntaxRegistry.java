package unnamed;

/**
 * The command syntaxes the server announces, by setting name: the setting of that name holds the
 * syntax version.
 */
public final class CommandSyntaxRegistry
{

    /**
     * The syntax set under the given setting, or null when the setting is empty.
     */
    public static CommandSyntax get(String s)
    {
        String s1 = GlobalConfig.get(s, "");
        // A whitespace-only value counts as empty, and the version kept is trimmed: " 2.1 " gives
        // "2.1".
        if(s1 == null || s1.trim().length() == 0)
            return null;
        else
            return new CommandSyntax(s, s1.trim());
    }
}
