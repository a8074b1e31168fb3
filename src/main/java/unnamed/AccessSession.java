package unnamed;

/**
 * The context work is done in: a client's command session, or a network, unit or job that works
 * on its own. It names that context in the log lines of the work, and counts the commands sent
 * in it.
 */
public class AccessSession
{

    public AccessSession()
    {
        this(null);
    }

    public AccessSession(String s)
    {
        // The lock keeps ids distinct across threads: the first session gets 1 and each later one
        // the next number. It also registers each session once.
        synchronized(AccessSession.class)
        {
            id = ++lastId;
            CommandContextRegistry.getInstance().contexts.add(this);
        }
        // Without a description, the name is built from the id, for example "Session 3".
        description = s != null ? s : (new StringBuilder("Session ")).append(id).toString();
    }

    public final String getName()
    {
        return description;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * Counts one more command sent in this context.
     */
    public final synchronized void touch()
    {
        commandCount++;
    }

    public final int id;
    public String description;
    /**
     * Only touch() changes this count, and it does so under the session's lock.
     */
    public int commandCount;
    private static int lastId;
}
