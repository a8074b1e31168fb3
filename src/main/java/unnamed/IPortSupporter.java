/*
 * Opens and configures a port identified by the string passed first in every call. open returns
 * the port's streams; the set methods change line parameters, flow control and options; close
 * releases the port. The setters declare NoOpenPortException, so open comes first.
 */
package unnamed;

import com.brinono.portpower.common.NoOpenPortException;
import com.brinono.portpower.common.NoSuchPortException;
import com.brinono.portpower.common.PortInUseException;
import com.brinono.portpower.common.PortSupporterException;
import com.brinono.portpower.common.StreamFailureException;
import com.brinono.portpower.common.UnsupportedCommOperationException;

public interface IPortSupporter
{

    public abstract PortStreams open(String s, String s1)
        throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, StreamFailureException;

    public abstract void setSerialPortParams(String s, int i, int j, int k, int l)
        throws NoOpenPortException, UnsupportedCommOperationException, PortSupporterException;

    public abstract void setFlowControlMode(String s, int i)
        throws NoOpenPortException, UnsupportedCommOperationException, PortSupporterException;

    public abstract void setPortOptions(String s, boolean flag, boolean flag1, boolean flag2, boolean flag3)
        throws NoOpenPortException, PortSupporterException;

    public abstract void close(String s);
}
