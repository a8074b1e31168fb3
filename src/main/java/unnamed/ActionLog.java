package unnamed;

import java.util.ArrayList;

/**
 * Collects the steps of a project file operation, for the reply to the command that asked for it.
 */
public final class ActionLog
{
    public ArrayList<String> lines = new ArrayList<String>();

    /**
     * Lines are kept in the order they were logged and are read directly from the public list.
     */
    public void log(String message)
    {
        lines.add(message);
    }
}
