// Stand-in for the port library's serial-port plug-in (not served by any registry). It does the real
// port work through jSerialComm: ports are opened by name (e.g. /dev/ttyS0, /dev/pts/3, COM1).
package com.brinono.portpower.plugin.javaxcomm;

import com.brinono.portpower.common.NoOpenPortException;
import com.brinono.portpower.common.NoSuchPortException;
import com.brinono.portpower.common.PortInUseException;
import com.brinono.portpower.common.StreamFailureException;
import com.brinono.portpower.common.UnsupportedCommOperationException;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.Hashtable;

import unnamed.IPortSupporter;
import unnamed.PortStreams;

public class PortSupporterJavaxComm implements IPortSupporter
{

    public synchronized PortStreams open(String s, String s1)
        throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, StreamFailureException
    {
        SerialPort serialport;
        try
        {
            serialport = SerialPort.getCommPort(s);
        }
        catch(SerialPortInvalidPortException serialportinvalidportexception)
        {
            throw new NoSuchPortException(s);
        }
        if(!serialport.openPort())
            throw new PortInUseException(s);
        serialport.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        ports.put(s, serialport);
        return new PortStreams(serialport.getInputStreamWithSuppressedTimeoutExceptions(), serialport.getOutputStream());
    }

    public synchronized void setSerialPortParams(String s, int i, int j, int k, int l)
        throws NoOpenPortException, UnsupportedCommOperationException
    {
        if(!port(s).setComPortParameters(i, j, k == 1 ? SerialPort.ONE_STOP_BIT : SerialPort.TWO_STOP_BITS, l))
            throw new UnsupportedCommOperationException("Can't set " + i + " baud on " + s);
    }

    public synchronized void setFlowControlMode(String s, int i)
        throws NoOpenPortException, UnsupportedCommOperationException
    {
        int j = 0;
        if((i & 1) != 0)
            j |= SerialPort.FLOW_CONTROL_RTS_ENABLED;
        if((i & 2) != 0)
            j |= SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if((i & 4) != 0)
            j |= SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if((i & 8) != 0)
            j |= SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
        if(!port(s).setFlowControl(j))
            throw new UnsupportedCommOperationException("Can't set flow control on " + s);
    }

    public synchronized void setPortOptions(String s, boolean flag, boolean flag1, boolean flag2, boolean flag3)
        throws NoOpenPortException
    {
        SerialPort serialport = port(s);
        if(flag)
            serialport.setDTR();
        else
            serialport.clearDTR();
        if(flag1)
            serialport.setRTS();
        else
            serialport.clearRTS();
    }

    public synchronized void close(String s)
    {
        SerialPort serialport = (SerialPort)ports.remove(s);
        if(serialport != null)
            serialport.closePort();
    }

    private SerialPort port(String s)
        throws NoOpenPortException
    {
        SerialPort serialport = (SerialPort)ports.get(s);
        if(serialport == null)
            throw new NoOpenPortException(s);
        return serialport;
    }

    private Hashtable ports = new Hashtable();
}
