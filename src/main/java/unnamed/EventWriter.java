package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.io.IOException;
import java.io.Writer;

/**
 * Passes event lines to a writer: an event-port client, the event printer, a command session or
 * the event file. A writer that fails (a client that went away) takes itself off the event logs
 * and is closed; when it serves a client, the close is logged.
 */
public class EventWriter
{

    public EventWriter(Writer writer, String s)
    {
        // Without a host, a failure is printed to standard error rather than logged as an event.
        this(writer, s, null, null, 0);
    }

    public EventWriter(Writer writer, String s, String s1, String s2, int i)
    {
        bufferSize = 0;
        closed = false;
        this.writer = writer;
        name = s;
        description = s1;
        host = s2;
        port = i;
    }

    public void write(String s)
    {
        if(closed)
            return;
        try
        {
            // Writes are locked on the writer so that lines from several threads do not
            // interleave. FileEventSink locks the same object.
            synchronized(writer)
            {
                writer.write(s);
                // Every line ends in CR LF and is flushed at once.
                writer.write("\r\n");
                writer.flush();
            }
        }
        catch(IOException ioexception)
        {
            fail(ioexception);
        }
    }

    /**
     * Takes this writer off every event log; the writer itself stays open.
     */
    public final void detach()
    {
        // closed is set first, so writes arriving while the listeners are removed are dropped.
        closed = true;
        SysEvent.removeListener(this);
        TraceLog.removeListener(this);
        EventLogger.removeListener(this);
    }

    protected final void fail(IOException ioexception)
    {
        // Only the first failure detaches, closes and reports. Later ones return here.
        if(closed)
            return;
        detach();
        try
        {
            writer.close();
        }
        catch(IOException ioexception1) { }
        if(host != null)
            SysEvent.log(5, 804, null, (new StringBuilder("Host:")).append(host).append(" closed ").append(description).append(" interface from port: ").append(port).toString());
        else
            System.err.println((new StringBuilder(String.valueOf(name))).append(": error writing event: ").append(ioexception.getMessage()).toString());
    }

    /**
     * 0 here. FileEventSink flushes once its pending count reaches this value.
     */
    public int bufferSize;
    protected Writer writer;
    protected volatile boolean closed;
    private String name;
    private String description;
    private String host;
    private int port;
}
