package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * A raw command to one unit, as a firmware download sends them: a CAL given as hex text
 * (\46 UU 00 + CAL), or a store of bytes given as hex text (CAL 1D with the first parameter, the
 * key and the count, as UnitParamWriteCommand). The unit acknowledges with "32" and the CAL byte
 * (a store: "32 1D" and the first parameter) or refuses with "3B" and the same.
 */
public class RawUnitCommand
{
    public AccessSession session;
    public int autoRetry = -1;
    private CBusBaseNetwork network;
    private Frame frame = new Frame();

    /**
     * The command on the bus.
     */
    private static final class Frame extends UnitReplyCommand
    {
        /**
         * The two hex digits of the CAL byte, or more for a store, that must follow "32" or "3B"
         * in the unit's answer.
         */
        String echoHex = "";

        Frame()
        {
            super(null);
        }

        void build(int unit, String echo, String body)
        {
            // The state is reset because one Frame is reused for every request of this command.
            reset();
            this.groupId = unit;
            this.unitHex = toHexByte(unit);
            this.echoHex = echo;
            this.packet = "\\46" + this.unitHex + "00" + body;
            this.responseExpected = true;
            setMode(1);
        }

        @Override
        protected boolean parseResponse(String s)
        {
            // A refusal still completes the frame, so callers check isNegativeAck as well as
            // completion.
            if (s.startsWith("3B" + this.echoHex))
            {
                this.negAck = true;
                return true;
            }
            return s.startsWith("32" + this.echoHex);
        }
    }

    /**
     * The address as six hex digits (three bytes), more when it needs them.
     */
    public static String toHexAddress(int address)
    {
        // For example, 0x1234 gives "001234".
        return ByteStringUtil.toHexPadded(address, 3);
    }

    public final void setNetwork(CBusBaseNetwork network)
    {
        this.network = network;
    }

    /**
     * A store of count bytes (hexData) from parameter first with the key byte.
     */
    public final void setRequest(int unit, int first, int key, String hexData, int count)
    {
        String firstHex = ByteStringUtil.toHexByte(first);
        // hexData must hold at least 2*count digits or substring throws. Only those digits are
        // sent, upper-cased. For example, first 0x10, key 0xA5, count 2 and "abcd" give the body
        // "1D10A502ABCD" and the echo "1D10".
        frame.build(unit, "1D" + firstHex, "1D" + firstHex + ByteStringUtil.toHexByte(key) + ByteStringUtil.toHexByte(count) + hexData.substring(0, 2 * count).toUpperCase());
    }

    public final void execute() throws CBusCommandException
    {
        // The session and network fields are read here, so they must be set before execute.
        frame.attach(session, network);
        frame.setRetryOverride(autoRetry);
        frame.send();
    }

    public final boolean hasResponse()
    {
        return frame.isComplete();
    }

    public final boolean isNegativeAck()
    {
        return frame.isNegativeAck();
    }

    /**
     * Sends the CAL (hex text) to the unit; true when the unit acknowledged it.
     */
    public final boolean send(AccessSession session, CBusBaseNetwork network, int unit, String calHex)
    {
        this.session = session;
        this.network = network;
        // The echo is the first CAL byte, so calHex needs at least two characters.
        frame.build(unit, calHex.substring(0, 2).toUpperCase(), calHex.toUpperCase());
        try
        {
            execute();
        }
        catch (CBusCommandException e)
        {
            // A send error reads as not acknowledged.
            return false;
        }
        return hasResponse() && !isNegativeAck();
    }

    /**
     * Sends the CAL and waits up to timeoutMs (none when negative) for the unit's answer; with no
     * replies wanted only the interface's confirmation is waited for.
     */
    public static boolean sendAndWait(AccessSession session, CBusBaseNetwork network, int unit, String calHex, int replies, int timeoutMs)
    {
        // A fresh command per call, so nothing is shared between calls.
        RawUnitCommand command = new RawUnitCommand();
        command.session = session;
        command.network = network;
        command.frame.build(unit, calHex.substring(0, 2).toUpperCase(), calHex.toUpperCase());
        // Zero or a negative value keeps the frame's default timeout.
        if (timeoutMs > 0)
        {
            command.frame.setTimeout(timeoutMs);
        }
        command.frame.setResponseExpected(replies > 0);
        try
        {
            command.execute();
        }
        catch (CBusCommandException e)
        {
            return false;
        }
        if (replies > 0)
        {
            return command.hasResponse() && !command.isNegativeAck();
        }
        // With no replies wanted, only the interface's confirmation counts.
        return command.frame.getGotConfirm();
    }
}
