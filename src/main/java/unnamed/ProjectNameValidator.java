package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Project names: a letter followed by up to seven letters, digits or underscores, kept in upper
 * case.
 */
public final class ProjectNameValidator
{
    /**
     * This allows one to eight characters in all, for example "AB_1". "1AB" and "ABCDEFGHI" fail.
     */
    private static Pattern validName = Pattern.compile("[A-Z][A-Z0-9_]{0,7}");

    /** The name in upper case, or null if it is not a valid project name. */
    public static String validateName(String name)
    {
        if (name == null)
        {
            return null;
        }
        // The English locale keeps upper-casing independent of the default locale, for example of
        // the dotless i.
        String upper = name.trim().toUpperCase(Locale.ENGLISH);
        return validName.matcher(upper).matches() ? upper : null;
    }

    public static boolean isValid(String name)
    {
        return validateName(name) != null;
    }
}
