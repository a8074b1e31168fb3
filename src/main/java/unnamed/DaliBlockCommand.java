package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Writes a block of up to 16 bytes into a DALI gateway's memory at a 16-bit address.
 * Request {@code \46 UU 00 1C AAAA NN data...}; the gateway acknowledges with
 * {@code 86 UU 00 00 32 1C EEEE}, EEEE being the echo address, or refuses with {@code 3B 1C EEEE}.
 */
public final class DaliBlockCommand extends DaliGatewayRequest
{
    private static final String OPCODE = "1C";
    private static final String ACK = "32";
    private static final String NACK = "3B";

    /**
     * When set, sending holds this lock so that writes to one gateway do not interleave.
     */
    public Object lock;
    private String echoHex;

    public DaliBlockCommand()
    {
        // 16 is the shortest reply text that matchesExtended accepts.
        super(null, 16);
    }

    /**
     * Writes the first count values at address; echoAddress is the address the acknowledge must
     * carry.
     */
    public final void setData(int unit, int address, int echoAddress, int[] values, int count)
    {
        // Clears the previous exchange so the same object can send another block.
        reset();
        this.unitHex = toHexByte(unit);
        // Masked to 16 bits and written as four hex digits: 0x10234 gives "0234".
        this.echoHex = toHexPadded(echoAddress & 0xFFFF, 2);
        StringBuilder b = new StringBuilder("\\46");
        // values needs at least count entries, or the loop below throws.
        b.append(unitHex).append("00").append(OPCODE).append(toHexPadded(address & 0xFFFF, 2)).append(toHexByte(count));
        for (int i = 0; i < count; i++)
        {
            b.append(toHexByte(values[i] & 0xFF));
        }
        this.packet = b.toString();
        setResponseExpected(true);
        setMode(1);
    }

    @Override
    public void send() throws CBusCommandException
    {
        if (lock == null)
        {
            super.send();
            return;
        }
        synchronized (lock)
        {
            super.send();
        }
    }

    @Override
    protected boolean parseResponse(String body)
    {
        // Only a reply carrying this echo address matches, so a reply meant for another block is
        // not taken as this one's.
        if (body.startsWith(ACK + OPCODE + echoHex))
        {
            return true;
        }
        if (body.startsWith(NACK + OPCODE + echoHex))
        {
            // A refusal still ends the wait; callers tell it from success by negAck.
            negAck = true;
            return true;
        }
        return false;
    }
}
