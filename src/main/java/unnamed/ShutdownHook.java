package unnamed;

import com.brinono.cgate.sys.SysEvent;

/**
 * Run by the VM as it exits: reports the stop.
 */
public final class ShutdownHook extends Thread
{

    public ShutdownHook()
    {
        super("ShutdownHook");
    }

    public final void run()
    {
        // Runs while the VM exits, so it only reports and starts no further work.
        SysEvent.log(5, 901, null, "Stopped.");
    }
}
