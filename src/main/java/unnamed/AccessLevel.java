package unnamed;

import com.brinono.cgate.sys.AccessContext;

/**
 * The access level a command needs: a context is let through when its level is at least this one.
 */
public final class AccessLevel
{

    public AccessLevel(int i)
    {
        level = i;
    }

    public final boolean permits(AccessContext accesscontext)
    {
        // A null context is always refused. A context at exactly this level is let through.
        return accesscontext != null && accesscontext.level >= level;
    }

    public int level;
}
