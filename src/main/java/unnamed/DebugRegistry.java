package unnamed;

import com.brinono.cgate.debug.DebugStrings;
import com.brinono.portpower.plugin.javaxcomm.PortSupporterJavaxComm;

/**
 * Holds the serial port supporter that serial networks open their ports through.
 */
public final class DebugRegistry implements Debuggable
{

    private DebugRegistry()
    {
    }

    public static DebugRegistry getInstance()
    {
        return instance;
    }

    @Override
    public final DebugStrings getDebugStrings()
    {
        DebugStrings debugstrings = new DebugStrings();
        IPortSupporter iportsupporter = portSupporter;
        debugstrings.add((new StringBuilder("Port supporter: ")).append(iportsupporter == null ? "none" : iportsupporter.getClass().getName()).toString());
        return debugstrings;
    }

    private static final DebugRegistry instance = new DebugRegistry();
    public volatile IPortSupporter portSupporter = new PortSupporterJavaxComm();
}
