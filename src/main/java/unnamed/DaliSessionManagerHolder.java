package unnamed;

/**
 * Holds the one DaliSessionManager, made on first use.
 */
final class DaliSessionManagerHolder
{
    /**
     * Built when the holder class is first loaded; class initialisation makes this happen once
     * across threads.
     */
    private static final DaliSessionManager INSTANCE = new DaliSessionManager();

    private DaliSessionManagerHolder()
    {
    }

    static DaliSessionManager instance()
    {
        return INSTANCE;
    }
}
