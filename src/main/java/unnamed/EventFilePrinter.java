/*
 * Appends system events to a file. open creates a writer in append mode, since FileWriter is
 * passed true, and registers it with SysEvent; a path that can't be opened is only logged.
 */
package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public final class EventFilePrinter extends BaseObject
{

    public final void open(String s)
    {
        try
        {
            writer = new BufferedWriter(new FileWriter(s, true));
            EventWriter eventwriter = new EventWriter(writer, "EventPrinter");
            SysEvent.addListener(eventwriter);
        }
        catch(IOException ioexception)
        {
            SysEvent.log(1, 916, signature, (new StringBuilder("Unable to open event printer: ")).append(s).toString());
        }
    }

    public BufferedWriter writer;
}
