/*
 * Opens a C-Bus network on a serial port of an EtherLite host, given an address of the form
 * host:port. openPort parses the address and takes the host's driver from a static cache shared by
 * every instance, creating it on first use. It checks that the port index is within the driver's
 * serial count, configures the port at 9600 baud with 8-bit characters and gives its streams to
 * the base network. Parameter loading and closing are left to the base class.
 */
package com.brinono.cgate.cbus.net;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;
import com.brinono.cgate.cbus.core.CBusNetworkPortFailureException;
import com.brinono.cgate.cbus.core.CBusNetworkStreamFailureException;
import com.brinono.cgate.project.Project;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import portio.EtherLiteDriver;
import portio.PortDriverInfo;
import portio.PortIOException;
import portio.SerialPort;
import portio.SerialPortParams;

public class CBusEtherliteNetwork extends CBusNetwork {

    private SerialPort serialPort;

    // One driver per etherlite host, shared between networks
    private static Hashtable<String, EtherLiteDriver> driverCache;

    public CBusEtherliteNetwork(Project thisProject, String dsn, String description, String localNetwork, String localCommand) {
        super(thisProject, dsn, description, localNetwork, localCommand);
    }

    @Override
    protected final void loadParameters() {
       super.loadParameters();
    }

    @Override
    protected final void openPort()
       throws CBusNetworkNoPortException, CBusNetworkPortFailureException {

        // For an address "host1:2" the host is "host1" and the port is 2. A missing or non-numeric
        // port leaves portNumber at -1, and an empty address leaves hostName null; both cases fall
        // through to the port-not-found exception.
        StringTokenizer addrElements = new StringTokenizer(this.address, ":");

        String hostName = null;
        int portNumber = -1;

        try {
            hostName = addrElements.nextToken();
            portNumber = Integer.parseInt(addrElements.nextToken());
        }
        catch ( NumberFormatException e ) {
        }
        catch ( NoSuchElementException e ) {
        }

        if ( hostName == null || portNumber < 0) {
            throw new CBusNetworkNoPortException(new StringBuffer().append("Port not found: ").append(this.address).toString());
        }


        if ( CBusEtherliteNetwork.driverCache == null) {
            CBusEtherliteNetwork.driverCache = new Hashtable<String, EtherLiteDriver>();
        }

        // A second network on the same host reuses the cached driver instead of opening another
        // one.
        EtherLiteDriver driver = CBusEtherliteNetwork.driverCache.get(hostName);
        if ( driver == null ) {
            try {
                driver = new EtherLiteDriver(hostName, 0 );

            }
            catch ( PortIOException e ) {
                throw new CBusNetworkPortFailureException(new StringBuffer().append("Can't open etherlite: ").append(this.address).toString());
            }

            CBusEtherliteNetwork.driverCache.put(hostName, driver);
        }

        PortDriverInfo driverInfo = driver.getDriverInfo();
        // Port indexes count from zero, so a driver reporting a serialCount of 4 accepts ports 0
        // to 3.
        if ( driverInfo.serialCount <= portNumber )  {
            throw new CBusNetworkNoPortException(new StringBuffer().append("Port not found: ").append(this.address).toString());
        }

        try {

            this.serialPort = new SerialPort(driver, portNumber);

            SerialPortParams serialParams = new SerialPortParams();

            serialParams.inBaud = 9600;
            serialParams.outBaud = 9600;
            serialParams.framing = 1;
            // Output flow control follows the network's flowControlRequested setting; input flow
            // control is always off.
            serialParams.outFlowControl = flowControlRequested ? 1 : 0;
            serialParams.inFlowControl = 0;
            serialParams.charSize = 8;

            serialParams.loopback = false;
            serialParams.carrierSense = false;
            serialParams.exceptionOnParityError = false;
            serialParams.exceptionOnFramingError = false;
            serialParams.exceptionOnOverrunError = false;
            serialParams.exceptionOnBreak = false;
            serialParams.receiveEnable = true;

            this.serialPort.setParams(serialParams);
            this.serialPort.purge(true, true);
            // The base class reads and writes through these streams, so they are assigned only
            // after the port has been configured.
            this.outputStream = this.serialPort.getOutputStream();
            this.inputStream = this.serialPort.getInputStream();

        } catch ( Exception e ) {
            throw new CBusNetworkPortFailureException("Failure opening etherlite port");
        }

    }

    @Override
    protected final void closePort() throws CBusNetworkStreamFailureException {
       super.closePort();
    }
}
