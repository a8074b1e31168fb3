/*
 * Answers an attribute read with the static TagDatabase.dbVersion text as it stands at the time of
 * the call.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class DatabaseVersionGetter implements AttributeGetter
{

    public DatabaseVersionGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return TagDatabase.dbVersion;
    }

    private CGateManager manager;
}
