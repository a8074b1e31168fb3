// Stand-in for the device-server driver library (not served by any registry).
package portio;

import java.io.IOException;

public class PortIOException extends IOException
{

    public PortIOException(String s)
    {
        super(s);
    }
}
