/*
 * Keeps one shared list of open command sessions: register adds a session only when it is not
 * already listed, and remove drops it.
 */
package unnamed;

import java.util.Vector;

/**
 * The command sessions that are open, the console included.
 */
public final class ConsoleRegistry
{

    public static void register(CommandSession commandsession)
    {
        if(!sessions.contains(commandsession))
            sessions.addElement(commandsession);
    }

    public static void remove(CommandSession commandsession)
    {
        sessions.removeElement(commandsession);
    }

    private static Vector<CommandSession> sessions = new Vector<>();
}
