/*
 * Reports whether the running build is a development build, as the attribute text "yes" or "no".
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class PrereleaseFlagGetter implements AttributeGetter
{

    public PrereleaseFlagGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return AppInfo.isDevelopmentBuild() ? "yes" : "no";
    }

    private CGateManager manager;
}
