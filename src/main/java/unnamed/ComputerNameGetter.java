/*
 * Answers the attribute with the host computer name from CGateManager, or "unknown" when that name
 * is null.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class ComputerNameGetter implements AttributeGetter
{

    public ComputerNameGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return CGateManager.getComputerName() != null ? CGateManager.getComputerName() : "unknown";
    }

    private CGateManager manager;
}
