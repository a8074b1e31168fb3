/*
 * Opens a C-Bus network over a serial port, using the port supporter held by the shared
 * SerialPortRegistry, and hands the port's streams to the inherited inputStream and outputStream
 * fields. openPort opens the port, sets 9600 baud 8N1 with optional flow control, then, unless the
 * "serial.fixbaud" setting turns it off, runs baud detection. detectBaudRate steps through
 * candidate rates and calls probeBaudRate at each one. When the interface answers at a rate other
 * than 9600, probeBaudRate sends a command and moves the port back to 9600. closePort closes both
 * streams and then releases the port through the same registry supporter.
 */
package com.brinono.cgate.cbus.net;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;
import com.brinono.cgate.cbus.core.CBusNetworkPortFailureException;
import com.brinono.cgate.cbus.core.CBusNetworkPortInUseException;
import com.brinono.cgate.cbus.core.CBusNetworkStreamFailureException;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.portpower.common.NoOpenPortException;
import com.brinono.portpower.common.NoSuchPortException;
import com.brinono.portpower.common.PortInUseException;
import com.brinono.portpower.common.PortSupporterException;
import com.brinono.portpower.common.StreamFailureException;
import com.brinono.portpower.common.UnsupportedCommOperationException;
import com.brinono.portpower.plugin.javaxcomm.PortSupporterJavaxComm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import unnamed.IPortSupporter;
import unnamed.PortStreams;
import unnamed.SerialPortRegistry;

public class CBusSerialNetwork extends CBusNetwork
{
    private SerialPort serialPort;
    private boolean ready = false;
    private boolean flowControlSuppressed = false;
    
    private static boolean libraryLoaded = false;

    public static void registerLibrary()
    {
        if (!libraryLoaded)
        {
            libraryLoaded = true;
            
        }
    }
    
    public CBusSerialNetwork(Project project, String name, String nickName, String user, String description)
    {
        super(project, name, nickName, user, description);
    }
    
    @Override
    protected void prepare()
    {
        super.prepare();
    }
    
    private void prepareInternal()
    {
        prepare();
    }
    
    @Override
    protected void openPort() throws CBusNetworkNoPortException, CBusNetworkPortFailureException, CBusNetworkPortInUseException, CBusNetworkStreamFailureException
    {
        
        // The supporter is read from the singleton registry on each open; null means no serial
        // library is registered, so opening fails before any port is touched.
        IPortSupporter portSupporter = SerialPortRegistry.getInstance().portSupporter;
        
        if (portSupporter == null)
        {
            throw new CBusNetworkPortFailureException("Serial Port library not found. ");
        }
        PortStreams streams;
        try
        {
            // The port name comes from address and the owner label is "CGate" plus that name; each
            // library exception is turned into the matching CBusNetwork exception so callers only
            // handle that family.
            streams = portSupporter.open(address, "CGate" + address);
        }
        catch (NoSuchPortException nsp)
        {
            throw new CBusNetworkNoPortException("Port not found: " + address);
        }
        catch (PortInUseException piu)
        {
            throw new CBusNetworkPortInUseException("Port in use: " + address);
        }
        catch (UnsupportedCommOperationException ucoe)
        {
            throw new CBusNetworkPortFailureException("Serial parameter setting failed: " + ucoe.getMessage());
        }
        catch (StreamFailureException sfe)
        {
            throw new CBusNetworkStreamFailureException("Connect failed: " + sfe.getMessage());
        }
        
        // The port is already open here, so the failure branches below close it before rethrowing,
        // except the NoOpenPortException branch.
        try
        {
            // 9600 style
            portSupporter.setSerialPortParams(address, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            
            // XON/XOFF output flow control (mode 8) is used only when it is requested and not
            // suppressed; otherwise mode 0 turns it off.
            int flowControl = (flowControlRequested && !flowControlSuppressed) ? 8 : 0;
            portSupporter.setFlowControlMode(address, flowControl);
            portSupporter.setPortOptions(address, true, true, true, true);
        }
        catch (NoOpenPortException nopen)
        {
            throw new CBusNetworkNoPortException("Port not open: " + address);
        }
        catch (UnsupportedCommOperationException ucoe)
        {
            if (portSupporter != null)
            {
                portSupporter.close(address);
            }
            throw new CBusNetworkPortFailureException("Serial parameter setting failed: " + ucoe.getMessage());
        }
        catch (PortSupporterException cpse)
        {
            portSupporter.close(address);
            throw new CBusNetworkPortFailureException("Serial parameter setting failed: " + cpse.getMessage());
        }
        
        try
        {
            // The streams are stored before detection because detection reads and writes through
            // them; detection's boolean result is not checked, so opening still returns normally
            // when no rate answers.
            outputStream = streams.outputStream;
            inputStream = streams.inputStream;
            
            // The default "yes" means detection runs unless the setting holds some other value;
            // the match ignores case.
            if (getSetting("serial.fixbaud", "yes").equalsIgnoreCase("yes"))
            {
                detectBaudRate(inputStream, outputStream, true);
            }
        }
        catch (Exception rxe)
        {
            portSupporter.close(address);
            throw new CBusNetworkStreamFailureException("Stream creation failed");
        }
    }
    
    @Override
    protected void closePort()
    {
        // IOExceptions from either stream are ignored so that the port is still released
        // afterwards.
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (IOException ioe)
        {
            
        }
        
        try
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (IOException ioe){}
        
        // The supporter is looked up again rather than kept from openPort; if it is null, this
        // method does not release the port.
        IPortSupporter portSupporter = SerialPortRegistry.getInstance().portSupporter;
        if (portSupporter != null)
        {
            portSupporter.close(address);
        }
    }
    
    @Override
    protected final void refreshState()
    {
        super.refreshState();
    }
    
    @Override
    protected final boolean usesJavaxComm()
    {
        // Returns true only when the registered supporter is the javax.comm plugin, and false for
        // null or for any other supporter.
        SerialPortRegistry dr = SerialPortRegistry.getInstance();
        IPortSupporter portSupporter = dr.portSupporter;
        if (portSupporter instanceof PortSupporterJavaxComm)
        {
            return true;
        }
        return false;
    }
    
    // Tries each baud rate in turn until the interface answers.
    private boolean detectBaudRate(InputStream inStream, OutputStream outStream, boolean switchBack)
    {
        // Rates are tried as 9600, 2400, 4800, 1200, 600, 300, and the loop bound of 6 matches the
        // array length; for example, an interface at 4800 fails the first two probes and succeeds
        // on the third.
        int[] baudRates = new int[] {9600, 2400, 4800, 1200, 600, 300};
        int baudRatePos = 0;
        boolean success = false;
        
        // The do-while tries at least one rate, and it stops at the first success.
        do
        {
            int baudrate = baudRates[baudRatePos];
            SysEvent.log(9, 799, signature, "Serial attempt at baud " + baudrate);
            // Each probe reconfigures the port, so after a failed probe the port stays at that
            // rate until the next probe sets its own.
            success = probeBaudRate(baudrate, inStream, outStream);
            baudRatePos++;
        }
        while (!success && baudRatePos < 6);
        
        return success;
    }
    
    /**
     * Synchronized on this network so that two probes cannot interleave writes and reads on the
     * same streams; any exception during a probe gives false, which moves detection on to the next
     * rate.
     */
    private synchronized boolean probeBaudRate(int probeRate, InputStream inStream, OutputStream outStream)
    {
        try
        {
            IPortSupporter portSupporter;
            try
            {
                SerialPortRegistry dr = SerialPortRegistry.getInstance();
                portSupporter = dr.portSupporter;
            
                if (portSupporter == null)
                {
                    // Thrown inside the try and caught at once, so a missing supporter makes this
                    // probe return false rather than propagate.
                    throw new CBusNetworkException("Missing IPortSupporter.");
                }
            
                portSupporter.setSerialPortParams(address, probeRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            }
            catch (Exception cno)
            {
                return false;
            }
            
            InputStream is; OutputStream os;
            is = inStream;
            os = outStream;
            
            // Each send is followed by a fixed 500 ms wait, and only the bytes that available()
            // reports after it are read, so a later reply is not seen.
            Thread.sleep(500);
            
            // Discards bytes left over from the previous rate so they are not taken as a reply to
            // this probe.
            while(is.available() > 0)
            {
                is.read();
            }
            
            String atString = "\r~~~~~~~~~\r";
            os.write(atString.getBytes());
            os.flush();
            SysEvent.log(9, 799, signature, "Serial Tx: " + atString);
            
            Thread.sleep(500);
            
            // The reply to the first string is only logged; nothing in it is checked.
            while(is.available() > 0)
            {
                int ch = is.read();
                SysEvent.log(9, 799, signature, "Serial Rx: " + String.valueOf((char)ch));
            }
            
            String xStar = "******\r";
            os.write(xStar.getBytes());
            os.flush();
            SysEvent.log(9, 799, signature, "Serial Tx: " + xStar);
                
            Thread.sleep(500);
            
            // A single '*' byte anywhere in the buffered reply counts as an answer; each byte is
            // cast straight to char.
            boolean foundStar = false;
            while(is.available() > 0)
            {
                int ch = is.read();
                SysEvent.log(9, 799, signature, "Serial Rx: " + String.valueOf((char)ch));
                foundStar |= (char)ch == '*';
            }
            
            if (!foundStar)
            {
                return false;
            }
            else if (foundStar && probeRate == 9600)
            {
                // An answer at 9600 means the port already runs at the rate openPort set, so no
                // switch is needed.
                return true;
            }
            else
            {
                // At any other rate the fixed command string is sent, followed by a 2.5 s wait,
                // before the port is moved to 9600.
                String setBaud = "A33DBDFF\r";
                os.write(setBaud.getBytes());
                os.flush();
                SysEvent.log(9, 799, signature, "Serial Tx: " + setBaud);
                
                Thread.sleep(2500);
                
                try
                {
                    if (portSupporter == null)
                    {
                        throw new CBusNetworkPortFailureException("Serial Port library not found. ");
                    }
            
                    // Moving the port to 9600 here makes the local port match the rate the
                    // re-check below expects; if this fails, the probe returns false.
                    portSupporter.setSerialPortParams(address, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                }
                catch (Exception cno)
                {
                    return false;
                }
            
                // Stale bytes are drained and the tilde string is resent; success now needs a '~'
                // in the reply at 9600, so a probe at 2400 that saw '*' still returns false if
                // 9600 stays silent.
                while(is.available() > 0)
                {
                    is.read();
                }
            
                os.write(atString.getBytes());
                os.flush();
                SysEvent.log(9, 799, signature, "Serial Tx: " + atString);
            
                Thread.sleep(500);
            
                boolean foundTilde = false;
                while(is.available() > 0)
                {
                    int ch = is.read();
                    SysEvent.log(9, 799, signature, "Serial Rx: " + String.valueOf((char)ch));
                    foundTilde |= (char)ch == '~';
                }
            
                return foundTilde;
            }
        }
        catch (Exception rxe)
        {
            return false;
        }
    }
}
