package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.sys.SysEvent;

/**
 * Extended CAL request to a DALI gateway.
 * Request {@code \46 GG 00 1D TT LL CC payload...} (TT extended type, LL line 00 = A / 01 = B,
 * CC DALI command type or 00); reply {@code 86 GG 00 00 (82+n) 1D SS payload...} with SS the
 * gateway status.
 */
public final class DaliCommandRequest extends DaliGatewayRequest
{
    private static final String OPCODE = "1D";

    private boolean lineA;
    private CbusDaliCommandType daliCommandType;
    private String payloadHex = "";
    private boolean logging;
    private CbusDaliStatus status = CbusDaliStatus.FAIL_CATASTROPHE;
    private String responsePayload = "";

    public DaliCommandRequest(CommandResult commandResult)
    {
        // 14 is the shortest reply text that matchesExtended accepts.
        super(commandResult, 14);
    }

    public final void configure(boolean lineA, int gatewayAddress, CbusCALExtCommandType extType,
            CbusDaliCommandType daliCommandType, byte[] payload, byte[] trailer)
    {
        this.lineA = lineA;
        this.unitHex = toHexByte(gatewayAddress);
        this.daliCommandType = daliCommandType;
        StringBuilder b = new StringBuilder();
        if (payload != null)
        {
            for (byte x : payload)
            {
                // Masking turns negative Java bytes into 00–FF, so (byte)-1 is written as "FF".
                b.append(toHexByte(x & 0xFF));
            }
        }
        // The trailer follows the payload directly and is part of payloadHex.
        if (trailer != null)
        {
            for (byte x : trailer)
            {
                b.append(toHexByte(x & 0xFF));
            }
        }
        this.payloadHex = b.toString();
        // The status and reply payload are reset, so a reused request never reports its previous
        // reply.
        this.status = CbusDaliStatus.FAIL_CATASTROPHE;
        this.responsePayload = "";
        // A null command type sends 00 in the CC byte.
        this.packet = "\\46" + unitHex + "00" + OPCODE + toHexByte(extType.code) + (lineA ? "00" : "01")
                + toHexByte(daliCommandType == null ? 0 : daliCommandType.code) + payloadHex;
        setResponseExpected(true);
        setMode(1);
    }

    public final void setLogging(boolean logging)
    {
        this.logging = logging;
    }

    /**
     * A synchronous request waits for its confirmation before the next command is sent.
     */
    public final void setSynchronous(boolean synchronous)
    {
        this.syncFastWrite = synchronous;
    }

    @Override
    public void send() throws CBusCommandException
    {
        if (logging)
        {
            SysEvent.log(9, 759, null, "DALI request: " + packet);
        }
        super.send();
        if (logging)
        {
            // Logged after send returns, so the line shows the reply that was received.
            SysEvent.log(9, 759, null, "DALI reply: " + getLine(0));
        }
    }

    public final String getDaliCommand()
    {
        return daliCommandType == null ? "NONE" : daliCommandType.name();
    }

    public final boolean isLineA()
    {
        return lineA;
    }

    public final String getPayloadHex()
    {
        return payloadHex;
    }

    public final String getSendCommand()
    {
        return packet;
    }

    /**
     * FAIL_CATASTROPHE until a reply has been read.
     */
    public final CbusDaliStatus getStatus()
    {
        return status;
    }

    public final String getResponsePayload()
    {
        return responsePayload;
    }

    @Override
    protected boolean parseResponse(String body)
    {
        // Payload bytes are the header minus 0x82. A header of 85 gives 3 bytes, so the body needs
        // at least 12 characters.
        int length = replyLength(body, 0x82);
        // The header byte counts the opcode, the status byte and the payload.
        if (length < 0 || body.length() < 6 + (length << 1) || !body.substring(2, 4).equals(OPCODE))
        {
            return false;
        }
        try
        {
            // An unreadable status byte rejects the reply and leaves the status as it was.
            status = CbusDaliStatus.fromCode(firstByte(body.substring(4, 6)));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        // Only the counted bytes are kept; any text after them is ignored.
        responsePayload = body.substring(6, 6 + (length << 1));
        return true;
    }
}
