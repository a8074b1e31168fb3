/*
 * Decodes one reply string from a C-Bus network into its source unit, network and hop path.
 * Bridged replies are rewritten into a flat command text while the code follows bridge units to
 * the network that actually answered. The constructor does the decoding; routeTo handles raw text
 * beginning with a backslash and 03 by walking its bridge path and handing the packet to the
 * reached network's routeReply; verifyChecksum checks the trailing checksum byte. Callers share
 * the public fields, reading and relabelling the packet through them. The static parse method is
 * separate: it decodes a binary CCP packet from a byte list into a header and its messages.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusChecksumException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.ccp.message.CcpConstants;
import com.brinono.cgate.sys.SysEvent;

import java.util.NoSuchElementException;

/**
 * Decoded reply packet with address routing and checksum logic.
 */
public class ReplyPacket {

    /**
     * Unit address taken from the reply; it stays -1 when the header is not recognised or the
     * level count is rejected.
     */
    private int unitAddress;

    /**
     * Network byte from chars 4-6; it stays -1 until a header of at least 14 characters is
     * recognised.
     */
    private int networkAddress;

    /**
     * Raw packet string.
     */
    public String rawCommand;

    /**
     * Command text portion.
     */
    public String commandText;

    /**
     * Hex path bytes that follow the header, two characters per bridge level; set only for bridged
     * replies.
     */
    private String pathText;

    /**
     * Number of bridge levels from chars 6-8; reset to 0 when a path unit is neither a bridge nor
     * a DALI gateway.
     */
    private int levelCount;

    private boolean hasPayload;

    private int length;

    /**
     * Character index where the payload starts in the raw text: 8 normally, 10 once a DALI gateway
     * is met on the path.
     */
    int offset;

    /**
     * Owning network.
     */
    public CBusBaseNetwork network;

    private CBusBaseNetwork networkOverride;

    /**
     * Set by the four-argument constructor.
     */
    public boolean isCached;

    /**
     * Printable label.
     */
    public String label;

    /**
     * True once routed or marked sent.
     */
    public boolean isSent;

    /**
     * Target units.
     */
    public CommandResult[] units;

    /**
     * Create reply packet with the cached flag set.
     */
    public ReplyPacket(String s, CBusBaseNetwork network, boolean fromCache, CommandResult[] units) {
        this(s, network, units);
        isCached = true;
    }

    /**
     * Parse reply packet, resolving bridge routing.
     */
    public ReplyPacket(String replyText, CBusBaseNetwork network, CommandResult[] units) {
        unitAddress = -1;
        networkAddress = -1;
        levelCount = 0;
        offset = 0;
        isCached = false;
        isSent = false;
        this.units = null;
        this.units = units;
        this.network = network;
        commandText = replyText;
        rawCommand = replyText;
        length = replyText.length();
        // A recognised header holds the source unit at chars 2-4, the network at 4-6 and the level
        // count at 6-8, each as two hex characters.
        if (length >= 14 && ByteStringUtil.isResponseHeader(replyText)) {
            networkAddress = ByteStringUtil.firstByte(replyText.substring(4, 6));
            levelCount = ByteStringUtil.firstByte(replyText.substring(6, 8));
            offset = 8;
            if (levelCount == 0) {
                offset = 8;
                // Unbridged reply: the unit is the source unit and the network stays the one
                // passed in.
                unitAddress = ByteStringUtil.firstByte(replyText.substring(2, 4));
                this.network = network;
                return;
            }
            // Level counts of 7 or more, negative ones, and paths longer than the text are left
            // unparsed like a bad header.
            if (levelCount > 0 && levelCount < 7 && length >= 8 + 2 * levelCount) {
                offset = 8;
                // The target is the last path byte. With two levels the path bytes sit at chars
                // 8-10 and 10-12, so the unit comes from 10-12.
                unitAddress = ByteStringUtil.firstByte(replyText.substring(6 + 2 * levelCount, 8 + 2 * levelCount));
                // Rebuilds a flat reply with level count 00. For two levels the text becomes chars
                // 0-2, the unit, the network, 00, then everything from char 12 on.
                commandText = replyText.substring(0, 2) +
                    ByteStringUtil.toHexByte(unitAddress) +
                    ByteStringUtil.toHexByte(networkAddress) +
                    "00" +
                    replyText.substring(offset + 2 * levelCount, length);
                pathText = replyText.substring(8, 8 + 2 * levelCount);
                int lvl = 0;
                CBusBaseNetwork bridgeNetwork = network;
                // The walk starts at the source unit on the receiving network. At each bridge it
                // moves to the bridge's remote network and takes the next path byte as the unit to
                // look up.
                int prevUnit = ByteStringUtil.firstByte(replyText.substring(2, 4));
                // If a bridge has no remote network the loop ends early, and this packet's network
                // becomes null.
                while (lvl < levelCount && bridgeNetwork != null) {
                    CBusUnit obj = bridgeNetwork.getUnit(prevUnit);
                    if (obj instanceof BridgeUnit) {
                        bridgeNetwork = ((BridgeUnit) obj).getRemoteNetwork();
                        prevUnit = ByteStringUtil.firstByte(pathText.substring(lvl << 1, 2 + (lvl << 1)));
                        lvl++;
                    } else if (obj instanceof DaliGatewayInterface) {
                        // A DALI gateway keeps the raw text for one level. For more levels the
                        // text is rebuilt from the path byte before the last, the network, 01 and
                        // the target unit. The unit looked up is not advanced, so later passes
                        // land here again until the level count is used up.
                        if (levelCount == 1) {
                            commandText = rawCommand;
                        } else {
                            commandText = rawCommand.substring(0, 2) +
                                rawCommand.substring(4 + 2 * levelCount, 6 + 2 * levelCount) +
                                ByteStringUtil.toHexByte(networkAddress) +
                                "01" +
                                ByteStringUtil.toHexByte(unitAddress) +
                                rawCommand.substring(offset + 2 * levelCount, length);
                        }
                        lvl++;
                        offset = 10;
                    } else {
                        // Any other unit, or no unit, undoes the rewrite: the raw text, the
                        // original network and zero levels are kept.
                        commandText = rawCommand;
                        offset = 8;
                        bridgeNetwork = network;
                        levelCount = 0;
                        break;
                    }
                }
                this.network = bridgeNetwork;
            }
        }
    }

    /**
     * Routes a packet starting with \03 through its bridges to the target network.
     */
    public final boolean routeTo(CBusBaseNetwork target) {
        CBusBaseNetwork bridgeNetwork = target;
        String s = rawCommand;
        // Only raw text beginning with a backslash and 03 is routed, and text shorter than 10
        // characters is refused too.
        if (!s.startsWith("\\03")) {
            return false;
        }
        if (s.length() < 10) {
            return false;
        }
        // The sent flag is set before the level count is checked, so it stays true even when
        // routing later returns false.
        isSent = true;
        // Chars 3-5 hold the first unit to look up on the target network.
        int unitAddr = ByteStringUtil.firstByte(s.substring(3, 5));
        // The byte at chars 5-6 divided by 9 gives the level count; for example 18 gives 2. Counts
        // of 1 to 6 whose path fits in the text are routed.
        int levelCount = ByteStringUtil.firstByte(s.substring(5, 7)) / 9;
        if (levelCount > 0 && levelCount <= 6 && s.length() >= 7 + 2 * levelCount) {
            // For two levels this keeps chars 9-11 (the last path byte), then 00, then everything
            // from char 11 on.
            commandText =
                s.substring(
                    5 + 2 * levelCount,
                    7 + 2 * levelCount) +
                "00" +
                s.substring(
                    7 + 2 * levelCount,
                    s.length());
            int lvl = 0;
            CBusBaseNetwork cbusNetwork = bridgeNetwork;
            CBusUnit dm = null;
            // lvl counts from 1 up to the level count. A unit that is not a bridge leaves the
            // current network unchanged, and a null network ends the loop with false.
            for (; cbusNetwork != null && lvl++ < levelCount; ) {
                if ((dm = cbusNetwork.getUnit(unitAddr)) != null && dm instanceof BridgeUnit) {
                    cbusNetwork = ((BridgeUnit) dm).getRemoteNetwork();
                }
                if (lvl < levelCount) {
                    // The next unit is read from the path starting at char 5 + 2*lvl, so the first
                    // path byte sits at chars 7-9.
                    unitAddr = ByteStringUtil.firstByte(s.substring(5 + 2 * lvl));
                    continue;
                }
                if (lvl == levelCount && cbusNetwork != null) {
                    // The label takes the rewritten command text before the packet is handed to
                    // the network reached after the last hop.
                    label = commandText;
                    cbusNetwork.routeReply(this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return command text for sending.
     */
    public final String getCommandText() {
        return commandText;
    }

    /**
     * Return raw packet string.
     */
    public final String getRawCommand() {
        return rawCommand;
    }

    /**
     * True if the cached flag is set.
     */
    public final boolean isCached() {
        return isCached;
    }

    /**
     * Return printable label.
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Set printable label.
     */
    public final void setLabel(String f) {
        label = f;
    }

    /**
     * Return true if sent.
     */
    public final boolean isSent() {
        return isSent;
    }

    /**
     * Mark sent.
     */
    public final void setSent(boolean sent) {
        isSent = true;
    }

    /**
     * Return target units.
     */
    public final CommandResult[] getUnits() {
        return units;
    }

    /**
     * Bounds-checked lookup: returns null when units is null or the index falls outside it.
     */
    private CommandResult getUnit(int i) {
        if (units != null && i >= 0 && i < units.length) {
            return units[i];
        } else {
            return null;
        }
    }

    /**
     * Log conflict when reply has no pending command.
     */
    public final void reportOrphanedReply() {
        // The unit is read from chars 2-4 of the command text. A parse failure is swallowed, and
        // nothing is logged when there is no network.
        if (commandText.length() >= 4) {
            try {
                int unit = ByteStringUtil.firstByte(commandText.substring(2, 4));
                if (network != null) {
                    SysEvent.log(5, 840, network.signature, "Orphaned command reply for unit " + Integer.toString(unit) + " (suggests unit address conflict)");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Verify checksum.
     */
    public final boolean verifyChecksum() {
        // The last two characters are the checksum. For a 10-character reply idx is 3, so bytes
        // 0-3 are summed and compared against chars 8-10.
        int idx = (rawCommand.length() - 4) / 2;
        try {
            verifyChecksumAt(rawCommand, idx);
            return true;
        } catch (CBusChecksumException ce) {
            SysEvent.log(2, 920, network.signature, "receive checksum error: " + ce.getMessage());
        }
        return false;
    }

    private static void verifyChecksumAt(String s, int offset)
        throws CBusChecksumException {
        if (s == null) {
            throw new CBusChecksumException("null response");
        }
        int length = s.length();
        // offset is a byte index: offset+1 data bytes take 2*(offset+1) characters, and the
        // checksum takes two more.
        if (length < (offset << 1) + 4) {
            throw new CBusChecksumException("response truncated");
        }

        try {
            int checksum = ByteStringUtil.firstByte(s.substring((offset << 1) + 2, (offset << 1) + 4));
            int sum = 0;
            for (int i = 0; i < offset + 1; i++) {
                sum += ByteStringUtil.firstByte(s.substring(i << 1, (i << 1) + 2));
            }

            // These three steps take the two's complement of the low byte, so data plus checksum
            // sums to 0 mod 256. For example, bytes summing to 0x2F5 need a checksum of 0x0B.
            sum = (sum & 0xff) ^ 0xff;
            sum++;
            sum &= 0xff;
            if (sum != checksum) {
                StringBuffer sb = new StringBuffer("expected ");
                sb.append(Integer.toString(checksum));
                sb.append("\tcalculated: ");
                sb.append(Integer.toString(sum));
                throw new CBusChecksumException(sb.toString());
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException from reading a byte is reported as a garbled response.
            throw new CBusChecksumException("response garbled");
        }
    }

    public ReplyPacket() {}

    /**
     * Parses a complete CCP packet (signature, header, messages).
     *
     * @param response raw packet bytes
     * @return parsed packet
     * @throws IllegalArgumentException
     *         if the signature or header is missing or malformed
     */
    public static CcpPacket parse(ByteList response) {
        CcpPacket packet = new CcpPacket();
        ByteReader reader = new ByteReader(response);
        if (!reader.hasMore()) {
            throw new IllegalArgumentException("No signature byte.");
        }

        int sig;
        // The first byte must be 203; it is kept as the header signature.
        if ((sig = reader.next()) != 203) {
            throw new IllegalArgumentException("Unexpected signature byte: $" + ByteStringUtil.toHexByte(sig) + " (must be $203)");
        }

        if (!reader.hasMore()) {
            throw new IllegalArgumentException("No packet-type byte.");
        }

        CcpHeader header = new CcpHeader();
        // Byte 1: PacketType
        int packetType = reader.next();
        // An unknown packet type maps to null and is rejected.
        header.packetType = CcpConstants.PacketType.fromByte(packetType);
        if (header.packetType == null) {
            throw new IllegalArgumentException("Unexpected packet-type byte: $" + ByteStringUtil.toHexByte(packetType));
        }

        // Bytes 2-3: OptionsBytes
        int optionBytes;
        try {
            // Options and sequence are read big-endian straight from the reader's byte list;
            // running out of bytes becomes an IllegalArgumentException.
            optionBytes = (reader.bytes.removeFirst().intValue() << 8)
                + (reader.bytes.removeFirst().intValue());
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("Missing or incomplete options bytes.");
        }

        // Bytes 4-7: SeqNum
        int sequence;
        try {
            // A first sequence byte of 128 or more shifts into the sign bit, giving a negative
            // int.
            sequence = (reader.bytes.removeFirst().intValue() << 24) + (reader.bytes.removeFirst().intValue() << 16)
                + (reader.bytes.removeFirst().intValue() << 8)
                + (reader.bytes.removeFirst().intValue());
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("Missing or incomplete seq-num bytes.");
        }

        header.signature = sig;
        header.options = optionBytes;
        header.sequence = sequence;
        packet.header = header;
        // Packet type 129 carries a result code byte in each message
        boolean required = (packetType == 129);
        while (reader.hasMore()) {
            // Recorded before each message is read, so an early return below leaves the value
            // taken at the incomplete message's first byte; a complete parse sets it to null.
            packet.remainder = reader.remaining();
            int opCodeByte = reader.next();
            // The low seven bits give the opcode and the top bit flags a data block, so 0x85 means
            // opcode 5 with data.
            CcpConstants.OpCode opCode = CcpConstants.OpCode.fromByte(opCodeByte
                & 127);
            boolean hasData = (opCodeByte & 128) == 128;

            // Scan resultByte
            if (!reader.hasMore()) {
                // Each early return drops the incomplete message; only fully read messages are
                // added to the header.
                return packet;
            }
            int opResultId = reader.next();

            CcpMessage message = null;
            if (required) {
                if (!reader.hasMore()) {
                    return packet;
                }

                int result = reader.next();
                // Type 129 messages carry an extra result-code byte and become extended messages.
                CcpExtendedMessage m = new CcpExtendedMessage();
                m.opCode = opCode;
                m.hasData = hasData;
                m.resultId = opResultId;
                m.resultCode = CcpConstants.ResultCode.fromByte(result);
                message = m;
            } else {
                message = new CcpSimpleMessage();
                message.opCode = opCode;
                message.hasData = hasData;
                message.resultId = opResultId;
            }

            // Scan data
            if (hasData) {
                if (!reader.hasMore()) {
                    return packet;
                }

                // Extract datum count
                int dataCount = reader.next();
                ByteList data = new ByteList();
                for (int i = 0; i < dataCount; i++) {
                    if (!reader.hasMore()) {
                        return packet;
                    }
                    data.append(reader.next());
                }

                message.data = data;
            }

            header.getMessages().add(message);
        }
        packet.remainder = null;
        return packet;
    }
}
