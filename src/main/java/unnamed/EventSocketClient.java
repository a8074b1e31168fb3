/*
 * Connects to a host and port and registers a writer on that socket with SysEvent, so events are
 * pushed to the remote end. The writer uses the platform's default charset, and a failed connect
 * is logged, not thrown.
 */
package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public final class EventSocketClient extends BaseObject
{

    public final void connect(String s, int i)
    {
        try
        {
            socket = new Socket(s, i);
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            eventWriter = new EventWriter(writer, "EventSocket");
            SysEvent.addListener(eventWriter);
        }
        catch(IOException ioexception)
        {
            SysEvent.log(1, 910, signature, (new StringBuilder("Can't open event interface at: ")).append(s).append(" port: ").append(i).toString());
        }
    }

    public Socket socket;
    public BufferedWriter writer;
    public EventWriter eventWriter;
}
