package unnamed;

import com.brinono.cgate.sys.SysEvent;

/**
 * Logs a heartbeat event every given number of seconds, so that event clients can tell that the
 * server is alive.
 */
public final class HeartbeatJob extends Thread
{

    public HeartbeatJob(int i)
    {
        super("Heartbeat");
        // A daemon thread, so it never keeps the program running.
        setDaemon(true);
        interval = i;
    }

    @Override
    public final void run()
    {
        try
        {
            while(true)
            {
                // The long multiply keeps large intervals from overflowing. The first heartbeat
                // comes one full interval after start.
                Thread.sleep((long)interval * 1000L);
                SysEvent.log(SysEvent.statusLevel, SysEvent.defaultCode, null, "Heartbeat");
            }
        }
        catch(InterruptedException interruptedexception)
        {
            // An interrupt ends the thread without logging.
            return;
        }
    }

    private int interval;
}
