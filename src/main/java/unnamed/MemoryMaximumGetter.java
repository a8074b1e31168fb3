/*
 * Answers an attribute read with the manager's maximum-memory text, exactly as
 * CGateManager.getMaxMemory returns it.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class MemoryMaximumGetter implements AttributeGetter
{

    public MemoryMaximumGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return manager.getMaxMemory();
    }

    private CGateManager manager;
}
