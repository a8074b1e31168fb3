package unnamed;

import com.brinono.cgate.cmd.EventManagerException;
import com.brinono.cgate.sys.SysEvent;

import java.io.Writer;

/**
 * The output connection of a command session. Besides the command responses it can carry the
 * three event streams to the session's client: system events ("e"), load changes ("s", the
 * status changes of the TraceLog) and config changes ("c", the EventLogger).
 */
public final class ServerContext
{

    /**
     * Applies an event setting such as "e+s0c0": each stream letter is followed by "+" or "1" to
     * turn the stream on, or "-" or "0" to turn it off.
     */
    public final synchronized void applyCommand(String s)
        throws EventManagerException
    {
        // Null, empty and odd-length settings are refused before any stream changes.
        if(s == null || s.length() == 0 || s.length() % 2 != 0)
            throw new EventManagerException((new StringBuilder("Bad event setting: ")).append(s).toString());
        // The whole setting is checked first, so one bad pair leaves every stream as it was.
        for(int i = 0; i < s.length(); i += 2)
        {
            char c = Character.toLowerCase(s.charAt(i));
            char c1 = s.charAt(i + 1);
            if(c1 != '+' && c1 != '1' && c1 != '-' && c1 != '0')
                throw new EventManagerException((new StringBuilder("Bad event setting: ")).append(s).toString());
            if(c != 'e' && c != 's' && c != 'c')
                throw new EventManagerException((new StringBuilder("Unknown event stream: ")).append(c).toString());
        }
        for(int j = 0; j < s.length(); j += 2)
        {
            char c2 = Character.toLowerCase(s.charAt(j));
            // '+' or '1' turns the stream on; '-' or '0' turns it off.
            boolean flag1 = s.charAt(j + 1) == '+' || s.charAt(j + 1) == '1';
            if(c2 == 'e')
            {
                // A stream that is already on is kept, so repeating "e+" adds no second listener.
                if(flag1 && systemEvents == null)
                {
                    // Each stream gets the writer held at this moment. Assigning writer later does
                    // not move existing streams.
                    systemEvents = new EventWriter(writer, "SessionEvents");
                    SysEvent.addListener(systemEvents);
                } else
                if(!flag1 && systemEvents != null)
                {
                    systemEvents.detach();
                    systemEvents = null;
                }
            } else
            if(c2 == 's')
            {
                if(flag1 && loadChanges == null)
                {
                    loadChanges = new EventWriter(writer, "SessionLoadChanges");
                    TraceLog.addListener(loadChanges);
                } else
                if(!flag1 && loadChanges != null)
                {
                    loadChanges.detach();
                    loadChanges = null;
                }
            } else
            if(flag1 && configChanges == null)
            {
                // Any letter other than e and s lands here as c. This relies on the first pass
                // having rejected every other letter.
                configChanges = new EventWriter(writer, "SessionConfigChanges");
                EventLogger.addListener(configChanges);
            } else
            if(!flag1 && configChanges != null)
            {
                configChanges.detach();
                configChanges = null;
            }
        }
    }

    /**
     * Stops every event stream of the session.
     */
    public final synchronized void close()
    {
        // Afterwards applyCommand can turn the streams on again with the same writer.
        if(systemEvents != null)
            systemEvents.detach();
        if(loadChanges != null)
            loadChanges.detach();
        if(configChanges != null)
            configChanges.detach();
        systemEvents = null;
        loadChanges = null;
        configChanges = null;
    }

    /**
     * Must be set before a stream is turned on.
     */
    public Writer writer;
    private EventWriter systemEvents;
    private EventWriter loadChanges;
    private EventWriter configChanges;
}
