package unnamed;

import java.io.IOException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Opens the listening sockets of the command and event servers.
 */
public final class SocketFactory
{

    public static ServerSocket createServerSocket(int i, boolean secure)
        throws IOException
    {
        // The secure socket uses the default JSSE factory, so its keys come from the standard
        // system properties. Port 0 picks any free port.
        if(secure)
            return SSLServerSocketFactory.getDefault().createServerSocket(i);
        else
            return new ServerSocket(i);
    }
}
