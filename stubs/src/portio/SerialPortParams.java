// Stand-in for the device-server driver library (not served by any registry). The line settings of
// one serial port; a port reached over TCP carries bytes only, so they are kept, not applied.
package portio;

public class SerialPortParams
{

    public int inBaud;
    public int outBaud;
    public int framing;
    public int outFlowControl;
    public int inFlowControl;
    public int charSize;
    public boolean loopback;
    public boolean carrierSense;
    public boolean exceptionOnParityError;
    public boolean exceptionOnFramingError;
    public boolean exceptionOnOverrunError;
    public boolean exceptionOnBreak;
    public boolean receiveEnable;
}
