/*
 * Supplies the application's version string from AppInfo.getVersion each time the attribute is
 * read.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class VersionGetter implements AttributeGetter
{

    public VersionGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return AppInfo.getVersion();
    }

    private CGateManager manager;
}
