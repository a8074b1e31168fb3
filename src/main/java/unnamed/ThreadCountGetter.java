/*
 * Returns the manager's static thread count as text for an attribute.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class ThreadCountGetter implements AttributeGetter
{

    public ThreadCountGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return String.valueOf(CGateManager.getThreadCount());
    }

    private CGateManager manager;
}
