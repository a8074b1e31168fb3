/*
 * Reports, as decimal text, the free bytes on the partition holding the event log file named by
 * the event-filename setting, default event.log.
 */
package unnamed;

import com.brinono.cgate.CGateManager;
import java.io.File;

public final class LogFreeSpaceGetter implements AttributeGetter
{

    public LogFreeSpaceGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return String.valueOf(new File(GlobalConfig.get("event-filename", "event.log")).getAbsoluteFile().getParentFile().getFreeSpace());
    }

    private CGateManager manager;
}
