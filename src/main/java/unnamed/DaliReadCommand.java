package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Reads a block of up to 16 bytes of a DALI gateway's memory at a 16-bit address.
 * Request {@code \46 UU 00 1B AAAA NN}; reply {@code 86 UU 00 00 (83+NN) 1B AAAA data...};
 * a {@code 3B 1B AAAA} reply is a negative acknowledge.
 */
public final class DaliReadCommand extends DaliGatewayRequest
{
    private static final String OPCODE = "1B";
    private static final String NACK = "3B";

    /**
     * When set, sending holds this lock so that reads of one gateway do not interleave.
     */
    public Object lock;
    private String addressHex;
    private int startAddress;
    private int count;
    private int[] data;

    public DaliReadCommand()
    {
        // 16 is the shortest reply text that matchesExtended accepts.
        super(null, 16);
    }

    public final void addRequest(int unit, int address, int count)
    {
        reset();
        this.unitHex = toHexByte(unit);
        this.addressHex = toHexPadded(address & 0xFFFF, 2);
        this.startAddress = address;
        this.count = count;
        // Cleared so that getResult never returns an earlier read's bytes.
        this.data = null;
        this.packet = "\\46" + unitHex + "00" + OPCODE + addressHex + toHexByte(count);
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

    /**
     * The bytes for address .. address + count - 1, or null when the reply does not hold them all.
     */
    public final int[] getResult(int address, int count)
    {
        // The range must lie within the bytes received, which may be fewer than requested. After
        // reading 4 bytes at 0x100, (0x102, 2) gives the last two and (0x103, 2) gives null.
        if (data == null || count < 0 || address < startAddress || address + count > startAddress + data.length)
        {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(data, address - startAddress, result, 0, count);
        return result;
    }

    @Override
    protected boolean parseResponse(String body)
    {
        // Checked first, because a refusal does not start with a length header.
        if (body.startsWith(NACK + OPCODE + addressHex))
        {
            negAck = true;
            return true;
        }
        // Data bytes are the header minus 0x83. A header of 87 gives 4 bytes, so the body needs at
        // least 16 characters.
        int length = replyLength(body, 0x83);
        // The header byte counts the opcode, the two address bytes and the data.
        if (length <= 0 || length > count || body.length() < 8 + (length << 1))
        {
            return false;
        }
        if (!body.substring(2, 4).equals(OPCODE) || !body.substring(4, 8).equals(addressHex))
        {
            return false;
        }
        int[] values = new int[length];
        try
        {
            for (int i = 0; i < length; i++)
            {
                values[i] = Integer.parseInt(body.substring(8 + (i << 1), 10 + (i << 1)), 16);
            }
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Set only after every byte parses, so a bad reply leaves data null.
        data = values;
        return true;
    }
}
