package unnamed;

import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

public abstract class ObjectBase
{

    /**
     * Logs the object's state (event 701); objects that hold children override it to log theirs
     * too.
     */
    public void logState()
    {
        SysEvent.log(3, 701, getSignature(), (new StringBuilder("state=")).append(getStateName()).toString());
    }

    /**
     * Takes the advisory lock for a client. Returns null when the client holds it now, or the
     * description of the client that holds it; a client whose context has closed holds nothing.
     */
    public final synchronized String lock(AccessContext accesscontext)
    {
        // The holder may lock again; a closed holder is replaced without being told.
        if(holder != null && holder != accesscontext && !holder.closed)
            return holder.getDescription();
        holder = accesscontext;
        return null;
    }

    /**
     * Gives the advisory lock up; false when another client holds it.
     */
    public final synchronized boolean unlock(AccessContext accesscontext)
    {
        // Unlocking with no holder, or with a closed one, succeeds and clears the lock.
        if(holder != null && holder != accesscontext && !holder.closed)
            return false;
        holder = null;
        return true;
    }

    public abstract ObjectSignature getSignature();

    public abstract String getStateName();

    /**
     * Read and written only in lock and unlock, under the object's monitor.
     */
    private AccessContext holder;
}
