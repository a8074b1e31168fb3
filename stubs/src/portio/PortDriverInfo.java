// Stand-in for the device-server driver library (not served by any registry).
package portio;

public class PortDriverInfo
{

    public int serialCount;
}
