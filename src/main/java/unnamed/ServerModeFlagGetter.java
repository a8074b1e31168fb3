/*
 * Reports the manager's ronlyMode flag as "yes" or "no", reading it anew on each get.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class ServerModeFlagGetter implements AttributeGetter
{

    public ServerModeFlagGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return manager.ronlyMode ? "yes" : "no";
    }

    private CGateManager manager;
}
