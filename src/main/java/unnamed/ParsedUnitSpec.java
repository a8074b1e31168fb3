package unnamed;

public class ParsedUnitSpec
{

    /**
     * A file name without its extension: "event.log" gives "event".
     */
    public static String baseName(String s)
    {
        int i = s.lastIndexOf('.');
        return i < 0 ? s : s.substring(0, i);
    }
}
