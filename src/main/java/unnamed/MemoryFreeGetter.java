/*
 * Answers an attribute read with the manager's free-memory text, exactly as
 * CGateManager.getFreeMemory returns it.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class MemoryFreeGetter implements AttributeGetter
{

    public MemoryFreeGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return manager.getFreeMemory();
    }

    private CGateManager manager;
}
