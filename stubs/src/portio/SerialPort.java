// Stand-in for the device-server driver library (not served by any registry): one serial port of a
// device server, as a TCP stream (see EtherLiteDriver).
package portio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort
{

    public SerialPort(EtherLiteDriver etherlitedriver, int i)
        throws IOException
    {
        socket = etherlitedriver.connect(i);
    }

    public void setParams(SerialPortParams serialportparams)
    {
        params = serialportparams;
    }

    public void purge(boolean flag, boolean flag1)
        throws IOException
    {
        if(flag)
        {
            InputStream inputstream = socket.getInputStream();
            inputstream.skip(inputstream.available());
        }
    }

    public InputStream getInputStream()
        throws IOException
    {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return socket.getOutputStream();
    }

    private Socket socket;
    private SerialPortParams params;
}
