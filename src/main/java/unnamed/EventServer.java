/*
 * Accepts event clients on a port and, after an access check, registers a writer on each accepted
 * socket with SysEvent, so system events are streamed to that client. run opens the server socket
 * and then loops on accept for as long as the socket stays open. If the socket can't be opened, or
 * an error occurs after it has closed, the failure is logged and run ends.
 */
package unnamed;

import com.brinono.cgate.access.AccessControlException;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class EventServer extends BaseObject
    implements Runnable
{

    public EventServer(int i, boolean flag)
    {
        secure = false;
        port = i;
        secure = flag;
    }

    @Override
    public final void run()
    {
        try
        {
            serverSocket = SocketFactory.createServerSocket(port, secure);
            // Read once per run, before any client is accepted, and used for every client's
            // writer.
            String s = GlobalConfig.get("command.encoding", "utf-8");
            while(true)
            {
                try
                {
                    // An IOException from a single accept or one client's setup falls back to the
                    // outer loop, which resumes accepting.
                    while(true)
                    {
                        Socket socket = serverSocket.accept();
                        InetAddress inetaddress = socket.getInetAddress();
                        AccessContext accesscontext;
                        try
                        {
                            accesscontext = AccessContext.fromSocket(socket);
                        }
                        catch(AccessControlException accesscontrolexception)
                        {
                            // A client whose access context can't be built gets level 0 and is
                            // refused, since level 2 or higher is required.
                            accesscontext = new AccessContext(0);
                        }
                        if(accesscontext.level >= 2)
                        {
                            SysEvent.log(9, 803, signature, (new StringBuilder("Host:")).append(inetaddress.toString()).append(" opened event interface from port: ").append(socket.getPort()).append(" on local port: ").append(socket.getLocalPort()).toString());
                            BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), s));
                            SysEvent.addListener(new EventWriter(bufferedwriter, "SysEvent", "event", inetaddress.toString(), socket.getPort()));
                        } else
                        {
                            socket.close();
                            SysEvent.log(4, 805, signature, (new StringBuilder("Access control refused event connection from ")).append(inetaddress.toString()).toString());
                        }
                    }
                }
                catch(IOException ioexception)
                {
                    // Only a closed server socket ends the loop; the rethrown exception reaches
                    // the outer catch, which logs it.
                    if(serverSocket.isClosed())
                        throw ioexception;
                }
            }
        }
        catch(Exception exception)
        {
            SysEvent.log(1, 913, signature, (new StringBuilder("Can't start ")).append(secure ? "secure " : " ").append("event server socket on port: ").append(port).append(" (").append(exception.getMessage()).append(")").toString());
        }
    }

    private int port;
    private boolean secure;
    private ServerSocket serverSocket;
}
