/*
 * A named thread group that adds nothing beyond ThreadGroup.
 */
package unnamed;

public class AppThreadGroup extends ThreadGroup
{

    public AppThreadGroup(String s)
    {
        super(s);
    }
}
