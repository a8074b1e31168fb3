/*
 * Attribute getter whose value is ComponentRegistry.count(), written as decimal text.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class KCountGetter implements AttributeGetter
{

    public KCountGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return String.valueOf(ComponentRegistry.count());
    }

    private CGateManager manager;
}
