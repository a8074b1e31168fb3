/*
 * Answers an attribute read with the manager's used-memory text, exactly as
 * CGateManager.getUsedMemory returns it.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class MemoryUsedGetter implements AttributeGetter
{

    public MemoryUsedGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return manager.getUsedMemory();
    }

    private CGateManager manager;
}
