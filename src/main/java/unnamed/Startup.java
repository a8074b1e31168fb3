package unnamed;

import com.brinono.cgate.sys.SysEvent;

/**
 * The start-up report, made once event output is set up.
 */
public final class Startup
{

    public static void run()
    {
        // The properties are read at call time; a missing one prints as null.
        SysEvent.log(5, 700, null, "Starting version " + AppInfo.getVersion() + " on Java " + System.getProperty("java.version") + ", " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
    }
}
