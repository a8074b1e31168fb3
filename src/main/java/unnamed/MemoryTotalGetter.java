/*
 * Answers an attribute read with the manager's total-memory text, exactly as
 * CGateManager.getTotalMemory returns it.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class MemoryTotalGetter implements AttributeGetter
{

    public MemoryTotalGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return manager.getTotalMemory();
    }

    private CGateManager manager;
}
