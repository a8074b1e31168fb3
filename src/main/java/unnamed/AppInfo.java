/*
 * Static facts about the running build, taken from BuildInfo, and the moment the program started;
 * startTime stays 0 until initialise is called.
 */
package unnamed;

public final class AppInfo
{

    public static void initialise()
    {
        startTime = System.currentTimeMillis();
    }

    public static String getVersion()
    {
        // For example, version "x" with build number 7 gives "x (build 7)".
        return BuildInfo.version + " (build " + BuildInfo.buildNumber + ")";
    }

    public static String getDescription()
    {
        return "Command server for a home-automation bus, built " + BuildInfo.buildDate;
    }

    public static int getId()
    {
        return BuildInfo.buildNumber;
    }

    /**
     * Always false.
     */
    public static boolean ignoreJavaVersion()
    {
        return false;
    }

    public static boolean isDebugEnabled()
    {
        return BuildInfo.debugMode;
    }

    /**
     * Reads the same debugMode flag as isDebugEnabled, so the two always agree.
     */
    public static boolean isDevelopmentBuild()
    {
        return BuildInfo.debugMode;
    }

    public static long startTime;
}
