/*
 * Listens on a port for clients that want config change events. Once a client passes the access
 * check, it registers a writer on that client's socket with EventLogger, so the client receives
 * every line EventLogger dispatches. run opens the server socket and then loops on accept, so it
 * occupies its thread until the socket closes or cannot be opened; the failure is logged and run
 * returns.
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

public final class ConfigChangeServer extends BaseObject
    implements Runnable
{

    public ConfigChangeServer(int i, boolean flag)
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
            // The secure flag goes to the socket factory; if the socket can't be created, control
            // passes to the outer catch, which logs the port and reason.
            serverSocket = SocketFactory.createServerSocket(port, secure);
            while(true)
            {
                try
                {
                    // An IOException from one accept or one client's setup only leaves this inner
                    // loop; the outer loop goes back to accepting while the server socket is still
                    // open.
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
                            // If the access lookup fails, the client is given level 0, which is
                            // below the required level 2, so it is refused.
                            accesscontext = new AccessContext(0);
                        }
                        if(accesscontext.level >= 2)
                        {
                            SysEvent.log(9, 803, signature, (new StringBuilder("Host:")).append(inetaddress.toString()).append(" opened config change interface from port: ").append(socket.getPort()).append(" on local port: ").append(socket.getLocalPort()).toString());
                            // The encoding comes from command.encoding, read when this server was
                            // constructed, with utf-8 as the default.
                            BufferedWriter bufferedwriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));
                            EventLogger.addListener(new EventWriter(bufferedwriter, "ConfigChange", "config change", inetaddress.toString(), socket.getPort()));
                        } else
                        {
                            socket.close();
                            SysEvent.log(4, 806, signature, (new StringBuilder("Access control refused ")).append(secure ? "secure " : " ").append("config change connection from ").append(inetaddress.toString()).toString());
                        }
                    }
                }
                catch(IOException ioexception)
                {
                    // Once the server socket is closed, the exception is rethrown so the outer
                    // catch logs it and run ends.
                    if(serverSocket.isClosed())
                        throw ioexception;
                }
            }
        }
        catch(Exception exception)
        {
            SysEvent.log(2, 915, null, (new StringBuilder("Can't start ")).append(secure ? "secure " : " ").append("config change port socket on port: ").append(port).append(" (").append(exception.getMessage()).append(")").toString());
        }
    }

    private int port;
    private boolean secure;
    private String encoding = GlobalConfig.get("command.encoding", "utf-8");
    private ServerSocket serverSocket;
}
