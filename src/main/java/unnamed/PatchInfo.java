package unnamed;

public final class PatchInfo
{

    /**
     * The last number of the version, e.g. 0 for "3.2.0".
     */
    public static int getPatchVersion()
    {
        // With no dot the whole string is parsed. A last part that is not plain digits, e.g.
        // "0-rc", throws NumberFormatException.
        return Integer.parseInt(BuildInfo.version.substring(BuildInfo.version.lastIndexOf('.') + 1));
    }
}
