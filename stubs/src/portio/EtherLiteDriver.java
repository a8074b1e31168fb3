// Stand-in for the device-server driver library (not served by any registry). The device server's
// serial port n is reached as a TCP stream on port (portio.base-port + n) of its host, base 10001
// unless the system property says otherwise; the ports that accept a connection, counted from 0, are
// the server's serial ports.
package portio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EtherLiteDriver
{

    public EtherLiteDriver(String s, int i)
        throws PortIOException
    {
        host = s;
        base = Integer.getInteger("portio.base-port", 10001).intValue();
        info = new PortDriverInfo();
        while(info.serialCount < 16 && reachable(info.serialCount))
            info.serialCount++;
        if(info.serialCount == 0)
            throw new PortIOException("No device server at " + s);
    }

    public PortDriverInfo getDriverInfo()
    {
        return info;
    }

    Socket connect(int i)
        throws IOException
    {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, base + i), 5000);
        return socket;
    }

    private boolean reachable(int i)
    {
        try
        {
            connect(i).close();
            return true;
        }
        catch(IOException ioexception)
        {
            return false;
        }
    }

    private String host;
    private int base;
    private PortDriverInfo info;
}
