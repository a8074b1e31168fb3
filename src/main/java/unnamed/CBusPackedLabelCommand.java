package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * A packed label: the label type and four bytes that each hold two 4-bit values, sent as a
 * long-form label SAL to every unit of an application.
 */
public class CBusPackedLabelCommand extends ByteStringUtil {

    public int application;

    public int type;

    public int packed1;

    public int packed2;

    public int packed3;

    public int packed4;

    public CBusPackedLabelCommand(CommandResult commandResult) {
        super(commandResult);
    }

    @Override
    public void send() throws CBusCommandException {
        // Only type is masked to one byte. The packed bytes go to toHexByte as given, so each must
        // already be 0-255, with two 4-bit values per byte (high 3 and low 5 make 0x35).
        this.packet = "\\05" + toHexByte(application) + "00" + "A5" + toHexByte(type & 0xFF)
            + toHexByte(packed1) + toHexByte(packed2) + toHexByte(packed3) + toHexByte(packed4);
        super.send();
    }

    @Override
    public boolean matchesConfirm(String s) {
        // Nothing is ever matched to this command, whether confirmation or reply.
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
