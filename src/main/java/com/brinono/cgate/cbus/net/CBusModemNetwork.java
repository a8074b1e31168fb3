/*
 * Connects to a C-Bus network by dialling a modem on a local serial port. loadParameters reads the
 * init string, credentials and phone number from the settings. openPort opens the port through the
 * registry's port supporter, sets 9600 baud 8N1, and then runs a scripted dialogue: reset,
 * optional init, dial, wait for the prompt, send the login and wait for the connected banner.
 * Every step goes through sendAndWaitFor, which reads the shared input stream until an expected
 * reply, an abort reply or a timeout. closePort escapes the modem to command mode and hangs up
 * before the base class closes the port.
 */
package com.brinono.cgate.cbus.net;

import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;
import com.brinono.cgate.cbus.core.CBusNetworkPortFailureException;
import com.brinono.cgate.cbus.core.CBusNetworkPortInUseException;
import com.brinono.cgate.cbus.core.CBusNetworkStreamFailureException;
import com.brinono.cgate.project.Project;
import com.brinono.portpower.common.NoOpenPortException;
import com.brinono.portpower.common.NoSuchPortException;
import com.brinono.portpower.common.PortInUseException;
import com.brinono.portpower.common.PortSupporterException;
import com.brinono.portpower.common.StreamFailureException;
import com.brinono.portpower.common.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import unnamed.IPortSupporter;
import unnamed.PortStreams;
import unnamed.SerialPortRegistry;

public class CBusModemNetwork extends CBusSerialNetwork {

    private String initCommand;
    private String username;
    private String password;
    private String phoneNumber;
    private String dialPrefix;
    /**
     * Dial timeout in seconds; the dial step multiplies it by 1000, so 60 allows 60000 ms for
     * CONNECT.
     */
    private int dialTimeout = 60;

    public CBusModemNetwork(Project thisProject, String dsn, String description, String localNetwork, String localCommand) {
        super(thisProject, dsn, description, localNetwork, localCommand);
    }

    /**
     * A failed hang-up is tried once more and a second failure is ignored, so super.closePort
     * still runs after an IOException.
     */
    @Override
    protected final void closePort() {

       try {      
           hangUp();
       }
       catch ( IOException e ) {
          try {
             hangUp();
          }
          catch ( IOException e1) {
          }
       }
       
       super.closePort();
    }
    
    @Override
    protected final void loadParameters() {
        // Each setting defaults to null; a null or empty init string makes the dialogue skip the
        // init step.
        this.initCommand = getSetting("init", null);
        this.username = getSetting("username", null);
        this.password = getSetting("password", null);
        this.phoneNumber = getSetting("number", null);

        super.loadParameters();
    }

    @Override
    protected final void openPort()
            throws CBusNetworkNoPortException, CBusNetworkPortFailureException, CBusNetworkPortInUseException, CBusNetworkStreamFailureException {

        SerialPortRegistry serialRegistry = SerialPortRegistry.getInstance();
        IPortSupporter serialPortSupport = serialRegistry.portSupporter;
        if ( serialPortSupport == null ) {
            throw new CBusNetworkPortFailureException("Serial Port library not found. ");
        }

        PortStreams handle = null;
        try {
            // The port is opened under the owner name "CGate" followed by the address, so for
            // "COM1" this is "CGateCOM1".
            handle = serialPortSupport.open(this.address, new StringBuffer().append("CGate").append(this.address).toString());
        }
        catch ( NoSuchPortException e ) {
            throw new CBusNetworkNoPortException(new StringBuffer().append("Port not found: ").append(this.address).toString());
        }
        catch ( PortInUseException e ) {
            throw new CBusNetworkPortInUseException(new StringBuffer().append("Port in use: ").append(this.address).toString());
        }
        catch ( UnsupportedCommOperationException e ) {
            throw new CBusNetworkPortFailureException("Serial parameter setting failed");
        }
        catch ( StreamFailureException e ) {
            throw new CBusNetworkStreamFailureException(new StringBuffer().append("Connect failed: ").append(e.getMessage()).toString());
        }


        try {
            serialPortSupport.setSerialPortParams(this.address, 9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPortSupport.setFlowControlMode(this.address, 2);
            serialPortSupport.setPortOptions(this.address, true, false, true, true);
        }
        catch ( NoOpenPortException e ) {
            throw new CBusNetworkNoPortException(new StringBuffer().append("Port not open: ").append(this.address).toString());
        }
        catch (UnsupportedCommOperationException e) {
            // On these setting failures the already opened port is closed before the exception is
            // thrown.
            serialPortSupport.close(this.address);
            throw new CBusNetworkPortFailureException("Serial parameter setting failed");
        }
        catch (PortSupporterException e) {
            serialPortSupport.close(this.address);
            throw new CBusNetworkPortFailureException("Serial parameter setting failed");
        }


        // The streams must be in place before the dialogue, because sendAndWaitFor reads
        // this.inputStream and this.outputStream.
        outputStream = handle.outputStream;
        inputStream = handle.inputStream;


        try {
            sendAndWaitFor( "AT\r", "OK", null, 5 * 1000 );

            if ( this.initCommand != null && this.initCommand.length() > 0) {
               sendAndWaitFor( this.initCommand + "\r", "OK", null, 5 * 1000 );
            }
            // Any of the listed replies ends the dial with an IOException instead of waiting out
            // the full timeout.
            sendAndWaitFor( "ATDT" + this.phoneNumber + "\r", "CONNECT", new String[] { "ERROR", "BUSY", "NO ANSWER", "RING" , "NO CARRIER" }, this.dialTimeout * 1000 );
            // A null message sends nothing and discards nothing, so prompt text that arrives right
            // after CONNECT is still matched.
            sendAndWaitFor( null, "followed by the hash key", null, 4 * 1000 );
            // The login line is "CG", then the username, a comma and the password; username "u"
            // and password "p" give "CGu,p\r".
            sendAndWaitFor( "CG" + this.username + "," + this.password + "\r", "CONNECTED TO C-Bus", new String[] { "REJECTED", "NO CARRIER" }, 4 * 1000 );
        }
        catch ( IOException e ) {
            // Any failed step closes the port, so a half-connected modem is not left open.
            serialPortSupport.close(this.address);
            throw new CBusNetworkStreamFailureException(new StringBuffer().append("Connect failed: ").append(e.getMessage()).toString());
        }
    }


    /**
     * Runs the same dialogue as openPort over the streams already held, without reopening or
     * reconfiguring the port.
     */
    private void resetConnection()
            throws IOException {
        sendAndWaitFor( "AT\r", "OK", null, 5 * 1000 );
        if ( this.initCommand != null && this.initCommand.length() > 0) {
            sendAndWaitFor( this.initCommand + "\r", "OK", null, 5 * 1000 );
        }
        sendAndWaitFor( "ATDT" + this.phoneNumber + "\r", "CONNECT", new String[] { "ERROR", "BUSY", "NO ANSWER", "RING" , "NO CARRIER" }, this.dialTimeout * 1000 );
        sendAndWaitFor( null, "followed by the hash key", null, 4 * 1000 );
        sendAndWaitFor( "CG" + this.username + "," + this.password + "\r", "CONNECTED TO C-Bus", new String[] { "REJECTED", "NO CARRIER" }, 4 * 1000 );
    }

    /**
     * Does nothing when there is no output stream. Otherwise it pauses, sends the escape sequence
     * and then the hang-up command, each waiting for OK.
     */
    private void hangUp()
            throws IOException {
        String modemEscape = "+++";
        String modemHangup = "ATH0\r";

        if (  outputStream != null ) {
            outputStream.flush();
            // Guard time before the escape sequence
            while (true) {
               // An interrupt restarts the whole three-second wait, so the pause before the escape
               // is never cut short.
               try {
                  Thread.sleep( 3 * 1000 );
                  break;
               }
               catch ( InterruptedException e ) {
               }
            }
            sendAndWaitFor( modemEscape, "OK" , null, 5 * 1000 );
            sendAndWaitFor( modemHangup, "OK", null, 2 * 1000 );
        }
    }

    /**
     * Writes the message if one is given, then collects incoming bytes until expected appears, an
     * abort string appears or timeout milliseconds have passed. The timeout counts from just
     * before the write, and reads poll every 100 ms while nothing is available. A match returns
     * normally; an abort or timeout throws IOException.
     */
    private void sendAndWaitFor(String message, String expected, String[] aborts, int timeout)
            throws IOException {
        InputStream rInputStream = this.inputStream;
        OutputStream rOutputStream = this.outputStream;
        long justNowInMillis;

        if ( rInputStream == null || rOutputStream == null ) {
            throw new IOException("streams not available");
        }

        // Discard stale input before sending a new command
        if ( message != null ) {
            while (rInputStream.available() > 0) {
                rInputStream.read();
            }
        }

        justNowInMillis = System.currentTimeMillis();

        if ( message != null ) {
            rOutputStream.write(message.getBytes());
            rOutputStream.flush();
        }

        StringBuffer rStringBuffer = new StringBuffer("");
        while ( true ) {

            int available = 0;
            if (( available = rInputStream.available()) == 0 ) {
                try {
                    Thread.sleep(100L);
                } catch ( InterruptedException e ) {
                }

            } else {

                for ( int i = 0; i < available ; i++ ) {
                    // Each byte is added as one char, so replies are matched byte for byte.
                    rStringBuffer.append((char) rInputStream.read());
                    // Stop at the match so later bytes stay in the stream for the next wait.
                    if ( rStringBuffer.indexOf(expected) >= 0 ) {
                        return;
                    }
                }

                int found = rStringBuffer.indexOf(expected);
                if ( found >= 0 ) {
                    return;
                }

                // Abort strings are checked only after a whole batch has been read, and the match
                // check runs first. When the expected text and an abort string arrive in the same
                // batch, the call returns instead of throwing.
                if ( aborts != null && aborts.length > 0 ) {
                    for ( int i = 0; i < aborts.length; i++ ) {
                        if ( rStringBuffer.indexOf(aborts[i]) >= 0)  {
                            throw new IOException(new StringBuffer().append("Aborting, received bad response: ").append(aborts[i]).toString());
                        }
                    }
                }
            }

            // With a 5000 ms timeout, the loop keeps polling until 5000 ms have passed since the
            // write and then throws "No match found".
            if (( System.currentTimeMillis() - justNowInMillis) < timeout ) {
                continue;
            }

            throw new IOException(new StringBuffer().append("No match found for: ").append(expected).toString());
        }
    }
}
