package unnamed;

/**
 * The application's thread group, kept where services started later can find it.
 */
public final class SysGroup
{

    /**
     * Each new SysGroup replaces the shared group, so the last one constructed wins.
     */
    public SysGroup(ThreadGroup threadgroup)
    {
        group = threadgroup;
    }

    public static ThreadGroup group;
}
