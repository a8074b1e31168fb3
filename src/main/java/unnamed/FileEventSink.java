package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * The event file: lines are kept in the writer until bufferSize characters have gathered, so that
 * the file is not flushed for every event.
 */
public final class FileEventSink extends EventWriter
{

    public FileEventSink(Writer writer, String s)
    {
        super(writer, s);
        pending = 0;
        // Each sink adds its own shutdown hook, so lines still held are written out at exit.
        Runtime.getRuntime().addShutdownHook(new Thread(this::flush, "EventFileFlush"));
    }

    /**
     * Writes out the lines still kept, so that the last events reach the file when the program
     * stops.
     */
    private void flush()
    {
        try
        {
            // Same lock as write, so a flush never splits a line being written.
            synchronized(writer)
            {
                writer.flush();
                pending = 0;
            }
        }
        catch(IOException ioexception)
        {
            // A flush failure detaches and closes this sink like any write failure.
            fail(ioexception);
        }
    }

    @Override
    public final void write(String s)
    {
        if(closed)
            return;
        try
        {
            synchronized(writer)
            {
                writer.write(s);
                // The platform separator is used here, not the CR LF of EventWriter.
                writer.write(LINE_END);
                pending += s.length() + LINE_END.length();
                // pending counts characters. With bufferSize left at 0, every line is flushed.
                if(pending >= bufferSize)
                {
                    writer.flush();
                    pending = 0;
                }
            }
        }
        catch(IOException ioexception)
        {
            fail(ioexception);
        }
    }

    private static final String LINE_END = System.getProperty("line.separator");
    private int pending;
}
