// Stand-in for javax.comm (not served by any registry): only the line-setting constants the program uses.
package javax.comm;

public abstract class SerialPort
{

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;
}
