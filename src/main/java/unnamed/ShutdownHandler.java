package unnamed;

import com.brinono.cgate.sys.SysEvent;

public final class ShutdownHandler
{

    /**
     * Reports the shutdown under the given event code and ends the program.
     */
    public final void shutdown(int i)
    {
        SysEvent.log(5, i, null, "Shutting down.");
        // The exit status is 0 whatever the code; registered shutdown hooks still run.
        System.exit(0);
    }
}
