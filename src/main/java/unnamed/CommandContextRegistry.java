/*
 * Keeps one shared list of access sessions in an instance built when the class loads, registered
 * with ComponentRegistry under "cc" and reported through debug strings.
 */
package unnamed;

import com.brinono.cgate.debug.DebugStrings;

import java.util.ArrayList;
import java.util.List;

public final class CommandContextRegistry extends BaseObject
    implements Debuggable
{

    public CommandContextRegistry()
    {
        contexts = new ArrayList<>();
        ComponentRegistry.register("cc", this);
        signature.setName("cc", null, false);
    }

    @Override
    public final DebugStrings getDebugStrings()
    {
        DebugStrings debugstrings = new DebugStrings();
        // Output is one header line with the count, then one line per session, for example "  ID=7
        // Desc=console Commands=3".
        debugstrings.add((new StringBuilder("Command Contexts: ")).append(contexts.size()).toString());
        for(AccessSession accesssession : contexts)
        {
            StringBuilder stringbuilder1 = new StringBuilder("  ID=");
            StringBuilder stringbuilder2 = stringbuilder1.append(accesssession.id).append(" Desc=");
            StringBuilder stringbuilder3 = stringbuilder2.append(accesssession.description).append(" Commands=");
            debugstrings.add(stringbuilder3.append(Integer.toString(accesssession.commandCount)).toString());
        }
        return debugstrings;
    }

    public static CommandContextRegistry getInstance()
    {
        return INSTANCE;
    }

    public final List<AccessSession> getContexts()
    {
        // Returns the list field itself, so changes made through it are seen by the registry.
        return contexts;
    }

    public ArrayList<AccessSession> contexts;
    private static CommandContextRegistry INSTANCE = new CommandContextRegistry();

}
