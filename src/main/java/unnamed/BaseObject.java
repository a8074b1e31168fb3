package unnamed;

import java.util.Properties;

public class BaseObject extends ManagedObject
{

    public BaseObject()
    {
        // the created Properties instance is not stored
        new Properties();
        // Starts in state 1 ("new"), set directly rather than through setState.
        state = 1;
    }

    private String label;
    private Properties properties;
}
