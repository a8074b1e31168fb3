/*
 * Keeps one shared holder of the serial port supporter, which starts as the javax.comm supporter
 * and can be swapped at run time through the public field; the debug output names its class.
 */
package unnamed;

import com.brinono.cgate.debug.DebugStrings;
import com.brinono.portpower.plugin.javaxcomm.PortSupporterJavaxComm;

/**
 * Holds the serial port supporter that serial networks open their ports through.
 */
public final class SerialPortRegistry implements Debuggable
{

    private SerialPortRegistry()
    {
    }

    public static SerialPortRegistry getInstance()
    {
        return instance;
    }

    @Override
    public final DebugStrings getDebugStrings()
    {
        DebugStrings debugstrings = new DebugStrings();
        // The field is read once into a local so the null check and getClass see the same value
        // even if another thread swaps it in between.
        IPortSupporter iportsupporter = portSupporter;
        debugstrings.add((new StringBuilder("Port supporter: ")).append(iportsupporter == null ? "none" : iportsupporter.getClass().getName()).toString());
        return debugstrings;
    }

    private static final SerialPortRegistry instance = new SerialPortRegistry();
    public volatile IPortSupporter portSupporter = new PortSupporterJavaxComm();
}
