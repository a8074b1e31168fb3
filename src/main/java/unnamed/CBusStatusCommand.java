/*
 * Builds status request packets for one unit on the network, sends them, and turns the first reply
 * line into strings or int arrays. Each query method calls configure to reset the shared fields
 * and build the packet, sets the listener and network, then calls send. Depending on the method, a
 * CBusCommandException yields null, -1 or an empty array. matchesConfirm and matchesReply decide
 * which incoming lines belong to this command. matchesConfirm also sets longForm, which moves
 * where parseIntArray, extractString and extractPayload look for the data.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Status request command sent to a C-Bus unit.
 */
public class CBusStatusCommand extends ByteStringUtil {

    /**
     * The codeN fields hold code values; code23 and code64 are the ones passed, by queryInts23 and
     * queryInts64.
     */
    private static int code0 = 0x00;
    private static int code1 = 0x01;
    private static int code2 = 0x02;
    private static int code3 = 0x03;
    private static int code4 = 0x04;
    private static int code5 = 0x05;
    private static int code6 = 0x06;
    private static int code7 = 0x07;
    private static int code8 = 0x08;
    private static int code9 = 0x09;
    private static int code10 = 0x0a;
    private static int code11 = 0x0b;
    private static int code12 = 0x0c;
    private static int code13 = 0x0d;
    private static int code14 = 0x0e;
    private static int code15 = 0x0f;
    private static int code16 = 0x10;
    private static int code17 = 0x11;
    private static int code18 = 0x12;
    private static int code19 = 0x13;
    private static int code20 = 0x14;
    private static int code21 = 0x15;
    private static int code22 = 0x16;
    private static int code23 = 0x17;
    private static int code32 = 0x20;
    private static int code35 = 0x23;
    private static int code36 = 0x24;
    private static int code37 = 0x25;
    private static int code38 = 0x26;
    private static int code39 = 0x27;
    private static int code40 = 0x28;
    private static int code41 = 0x29;
    private static int code42 = 0x2a;
    private static int code64 = 0x40;
    private static int code80 = 0x50;
    private static int code81 = 0x51;
    private static int code82 = 0x52;
    private static int code83 = 0x53;
    /**
     * Indexed by the selector given to queryIntsByCode, which limits the index to 0..15 before
     * reading it.
     */
    private static final int[] codeTable = {
            0x90, 0x91, 0x92, 0x93,
            0x94, 0x95, 0x96, 0x97,
            0x98, 0x99, 0x9a, 0x9b,
            0x9c, 0x9d, 0x9e, 0x9f
    };
    private static int code254 = 0xfe;

    /**
     * Two-digit hex form of the requested code; a reply must carry it at characters 10-11 (long
     * form) or 2-3 (short form) to be matched.
     */
    String secondaryHex;
    String primaryHex;
    /**
     * Set equal to primaryHex by configure; a reply header must carry it at characters 2-3.
     */
    String sourceHex;
    int unitAddress;
    /**
     * False until matchesConfirm accepts a long form reply; when true, parsing skips an extra
     * header, so data starts at character 12 instead of 4.
     */
    boolean longForm;

    /**
     * No network is given here; every query supplies one through setNetwork before sending.
     */
    public CBusStatusCommand() {
        super(null);
    }

    /**
     * Puts this object in a fresh state for one request, before listener, network and send are
     * set. longForm is cleared so that a long form reply to an earlier query cannot shift where
     * this query's reply is parsed. The packet is a fixed prefix, the unit byte, a fixed middle
     * and the code byte: unit 5 and code 0x15 give the prefix + toHexByte(5) + "0021" +
     * toHexByte(0x15).
     */
    public final void configure(int src, int sec) {
        this.reset();
        this.longForm = false;
        this.unitAddress = src;
        this.secondaryHex = toHexByte(sec);
        this.primaryHex = toHexByte(src);
        this.sourceHex = this.primaryHex;
        this.packet = "\\46" + primaryHex + "0021" + secondaryHex;
        this.responseExpected = true;
        this.mode = 1;
    }

    /**
     * The byte cast still passes the int 1. A failed send returns null rather than throwing, and
     * the reply is decoded by extractString.
     */
    public final String queryString1(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x01);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        // getLine(0) is the first reply line collected for this command; a null or too short line
        // gives null.
        return this.extractString(this.getLine(0));
    }

    public final String queryString2(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x02);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        return this.extractString(this.getLine(0));
    }

    public final int[] queryInts5(AccessSession as, CBusBaseNetwork net, int src) {
        // The numeric queries from queryInts5 to queryInts17 differ only in the code handed to
        // queryIntsWithCode.
        return this.queryIntsWithCode(as, net, src, 5);
    }

    public final int[] queryInts6(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, 6);
    }

    private String queryString7(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, 7);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        return this.extractString(this.getLine(0));
    }

    public final int[] queryInts8(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, 8);
    }

    public final int[] queryInts15(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, 15);
    }

    public final int[] queryInts16(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, 16);
    }

    private int[] queryInts17(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, 17);
    }

    private String queryString18(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, 18);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        return this.extractString(this.getLine(0));
    }

    private String queryString19(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, 19);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        return this.extractString(this.getLine(0));
    }

    private String queryString20(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, 20);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }

        return this.extractString(this.getLine(0));
    }

    /**
     * Reads a six byte text payload and accepts it only if it ends in "L", then parses all but its
     * last two characters as a decimal number. For example, the payload "1234 L" has length 6 and
     * ends in L, and substring(0, 4) gives 1234. A missing, empty, differently ended or
     * non-numeric payload, or a failed send, gives -1.
     */
    public final int queryInt21(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x15);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return -1;
        }

        String reply = this.extractPayload(6);
        if (reply == null)
            return -1;

        int reply_length = reply.length();
        if (reply_length == 0) return -1;
        String strTemp = reply.substring(reply_length - 1, reply_length);
        if (!strTemp.equals("L")) {
            return -1;
        }
        int ret = -1;
        try {
            // Two characters are dropped, the L and the one before it; a payload of just "L" makes
            // substring(0, -1) throw, and the catch turns that into -1.
            ret = Integer.parseInt(reply.substring(0, reply_length - 2));
        } catch (Exception ae) {
            return -1;
        }
        return ret;
    }

    /**
     * Unlike queryParsedInts22, this goes through parseInts, which does not cap an eight byte
     * payload.
     */
    public final int[] queryInts22(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x16);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.parseInts(this.getLine(0));
    }

    /**
     * Same request as queryInts22, but parseIntArray is called with allowFullPayload true, so a
     * header announcing eight data bytes yields only seven.
     */
    public final int[] queryParsedInts22(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x16);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return parseIntArray(this.longForm, this.getLine(0), true);
    }

    /**
     * Sends the code that codeTable holds at sel. A sel outside 0..15 or a failed send gives an
     * empty array instead of null, though a malformed reply can still give null from parseInts.
     */
    public final int[] queryIntsByCode(AccessSession as, CBusBaseNetwork net, int src, int sel) {
        if (sel < 0 || sel > 15) {
            return new int[0];
        }
        this.configure(src, codeTable[sel]);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return new int[0];
        }
        return this.parseInts(this.getLine(0));
    }

    /**
     * Queries code 253 and expects exactly two bytes; any other result leaves all three entries at
     * -1. A byte of 0xff means no value and leaves its entries at -1. Otherwise the first byte is
     * copied and the second is split into its low seven bits and its top bit: 0x85 gives 5 and 1.
     */
    public final int[] queryGroupInfo(AccessSession as, CBusBaseNetwork net, int src) {
        int ret[] = {-1, -1, -1};
        int temp[] = queryIntsWithCode(as, net, src, 253);
        if (temp != null && temp.length == 2) {
            if (temp[0] != 0xff) {
                ret[0] = temp[0];
            }
            if (temp[1] != 0xff) {
                ret[1] = temp[1] & 0x7f;
                // A parsed byte lies in 0..255, so shifting right by 7 leaves only 0 or 1.
                ret[2] = temp[1] >> 7;
            }
        }
        return ret;
    }

    public final int[] queryInts23(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, code23);
    }

    public final int[] queryInts24(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, (byte) 0x18);
    }

    private int[] queryInts32(AccessSession as, CBusBaseNetwork net, int src) {
        return this.queryIntsWithCode(as, net, src, (byte) 0x20);
    }

    /**
     * Codes 0x28, 0x29 and 0x2a are sent directly here; a failed send gives an empty array,
     * whereas queryIntsWithCode gives null.
     */
    public final int[] queryInts40(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x28);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return new int[0];
        }
        return this.parseInts(this.getLine(0));
    }

    public final int[] queryInts41(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x29);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return new int[0];
        }
        return this.parseInts(this.getLine(0));
    }

    public final int[] queryInts42(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x2a);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return new int[0];
        }
        return this.parseInts(this.getLine(0));
    }

    public final int[] queryInts64(AccessSession as, CBusBaseNetwork net, int src) {
        return queryIntsWithCode(as, net, src, code64);
    }

    public final int[] queryInts254(AccessSession as, CBusBaseNetwork net, int src) {
        return queryIntsWithCode(as, net, src, 254);
    }

    /**
     * Code 0x50 is read as a three byte text payload; codes 0x51, 0x52 and 0x53 below use six,
     * four and four bytes.
     */
    public final String queryString80(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x50);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.extractPayload(3);
    }

    public final String queryString81(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x51);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.extractPayload(6);
    }

    public final String queryString82(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x52);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.extractPayload(4);
    }

    public final String queryString83(AccessSession as, CBusBaseNetwork net, int src) {
        this.configure(src, (byte) 0x53);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.extractPayload(4);
    }

    /**
     * Sends a status request with the given code to C-Bus and returns the
     * payload bytes of the reply, or null on failure.
     */
    public final int[] queryIntsWithCode(AccessSession as, CBusBaseNetwork net, int src, int cmd) {
        // Shared path for the numeric queries: a send failure gives null, and the reply goes
        // through parseInts, so an eight byte payload is kept whole.
        this.configure(src, cmd);
        this.listener = as;
        this.setNetwork(net);
        try {
            // may throw CBusCommandException if this command dies
            this.send();
        } catch (CBusCommandException ce) {
            return null;
        }
        return this.parseInts(this.getLine(0));
    }

    /**
     * Tries to get a string out of a received status packet
     */
    private String extractString(String received) {
        if (received == null) return null;
        int received_len = received.length();
        // At least 22 characters are required whatever the form.
        if (received_len < 22) return null;
        String strString = null;
        int start = 0;
        // In long form the text starts at character 12, after the extra header. In short form the
        // line must start with '8', and the text starts at 4. Sixteen hex characters are taken and
        // handed to hexToString as 8 bytes, then trimmed.
        if (this.longForm) {
            start = 12;
        } else if (received.startsWith("8")) {
            start = 4;
        } else {
            return null;
        }
        if (received_len < start + 16) return null;
        strString = hexToString(received.substring(start, start + 16), 8);
        if (strString != null) return strString.trim();
        return null;
    }

    /**
     * extractPayload cuts the payload of expectedLength bytes out of the first
     * reply line and decodes it to a trimmed string; returns null if the reply
     * is missing or too short.
     */
    private String extractPayload(int expectedLength) {
        String received = this.getLine(0);
        int start = 0;
        if (received == null) return null;
        // In long form the line must hold at least 14 + 2n characters (20 for n = 3), and data
        // starts at 12. Otherwise the line must start with the header toHexByte(0x80 + n + 1),
        // which is 0x84 for n = 3, and data starts at 4. A long form line too short for the first
        // test falls through to the short form test.
        if (this.longForm && received.length() >= 14 + (2 * expectedLength)) {
            start = 12;
        } else if (received.startsWith(toHexByte(0x80 + expectedLength + 1))) {
            start = 4;
        } else {
            return null;
        }
        // n bytes take 2n hex characters; in short form with n = 4 the line needs at least 12.
        if (received.length() < start + (expectedLength << 1)) return null;

        String payload = null;
        payload = hexToString(received.substring(start, start + (expectedLength << 1)), expectedLength);
        if (payload != null) return payload.trim();
        return null;
    }

    /**
     * parseInts takes the received response and parses it to payload ints. The
     * header byte gives the payload length. An invalid status may return null.
     */
    public final int[] parseInts(String received) {
        // allowFullPayload is false, so the count in the header is used as is.
        return parseIntArray(this.longForm, received, false);
    }

    /**
     * parseIntsOf parses the received response, capping a full 8 byte payload at 7.
     */
    private int[] parseIntsOf(String received, boolean allowFullPayload) {
        return parseIntArray(this.longForm, received, true);
    }

    /**
     * Parses the payload bytes of a status reply into ints.
     */
    public static int[] parseIntArray(boolean longForm, String received, boolean allowFullPayload) {
        int toParse = 0;
        if (received == null) return null;
        int receivedLength = received.length();
        if (receivedLength < 8) return null;
        int baseIndex = 0;
        // A long form reply carries an extra header, so the length byte sits at characters 8-9
        // instead of 0-1.
        if (longForm) baseIndex = 8;
        if (receivedLength < 8 + baseIndex) return null;

        toParse = Integer.parseInt(received.substring(baseIndex, baseIndex + 2), 16);
        // The header is 0x80 plus one more than the data count, so 0x84 means three data bytes. A
        // header of 0x81 or below gives zero or less, and null is returned.
        toParse -= 0x80 + 1;
        if (toParse <= 0) return null;

        // With allowFullPayload, a header of 0x89 (eight bytes) is read as seven.
        if (allowFullPayload && toParse == 8)
            toParse = 7;

        // Short form with three bytes needs at least 4 + 6 = 10 characters; long form needs 8
        // more.
        if (receivedLength < (4 + (toParse << 1) + baseIndex)) return null;

        // read out the data bytes following the header
        int[] ret = new int[toParse];
        // Data begins one byte after the header byte; each data byte is two hex characters read as
        // 0 to 255.
        int position = 4 + baseIndex;
        for (int count = 0; count < toParse; count++) {
            ret[count] = Integer.parseInt(received.substring(position, position + 2), 16);
            position += 2;
        }

        return ret;
    }

    /**
     * Matches a long form reply: a header from the queried unit followed by a
     * packet for the requested code. Marks this command as long form.
     */
    @Override
    public boolean matchesConfirm(String candidate) {
        // Characters 2-3 must name the queried unit.
        if (candidate.length() >= 4 && isResponseHeader(candidate)) {
            if (candidate.substring(2, 4).equals(this.sourceHex)) {
                if (candidate.length() >= 12) {
                    // A digit 8 or 9 at character 8 marks a second header, and the byte at 10-11
                    // must be the requested code. Accepting here switches every later parse of
                    // this reply to long form offsets.
                    if ((candidate.charAt(8) == '8' || candidate.charAt(8) == '9') &&
                            candidate.substring(10, 12).equals(this.secondaryHex)) {
                        // all is well. mark this form
                        this.longForm = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * matchesShortForm - matches a short form reply for the requested code
     */
    @Override
    public boolean matchesReply(String candidate) {
        // Three cases apply. A line from the queried unit is accepted when it is well formed and
        // its characters 2-3 also equal secondaryHex. A line shaped like a long form reply for
        // this code is refused and left to matchesConfirm. Any other well formed line is accepted
        // when characters 2-3 equal secondaryHex.
        if (candidate.length() >= 4) {
            if (isResponseHeader(candidate) && candidate.substring(2, 4).equals(this.sourceHex)) {
                if (this.isWellFormed(candidate)) {
                    if (candidate.substring(2, 4).equals(this.secondaryHex)) return true;
                }
            } else if (candidate.length() >= 12 &&
                    (candidate.charAt(8) == '8' || candidate.charAt(8) == '9') &&
                    candidate.substring(10, 12).equals(this.secondaryHex)) {
                // a long form reply is not accepted as short form
                return false;
            } else if (this.isWellFormed(candidate)) {
                return candidate.substring(2, 4).equals(this.secondaryHex);
            }
        }
        return false;
    }

    /**
     * isWellFormed will check whether the packet length fits its header,
     * with or without a trailing checksum byte.
     */
    protected boolean isWellFormed(String candidate) {
        // Only lines whose first hex digit is 8 or 9 are considered. The first byte minus 0x80
        // gives a count n, and the line passes at 2n + 2 characters, or at 2n + 4 with a
        // two-character checksum. If firstByte reads "84" as 0x84, lengths 10 and 12 pass.
        char firstChar = candidate.charAt(0);
        if (firstChar != '8' && firstChar != '9') return false;
        int len = firstByte(candidate.substring(0, 2)) - 0x80;
        len = (len << 1) + 2;
        int chkOffset = 2;

        int candLength = candidate.length();
        if (candLength == len + chkOffset) {
            return true;
        } else if (candLength == len + (chkOffset - 2)) {
            return true;
        }
        return false;
    }

    /**
     * parseHexBytes gives an array of bytes for a string of hex
     */
    static int[] parseHexBytes(String line, int num) {
        // Reads num two-character hex bytes from the start of the line; a short line or non-hex
        // characters make the catch return null instead of a partial array.
        int[] ret = new int[num];
        try {
            int nOfs = 0;
            for (int i = 0; i < num; i++, nOfs += 2) {
                ret[i] = Integer.parseInt(line.substring(nOfs, nOfs + 2), 16);
            }
        } catch (Exception e) {
            return null;
        }
        return ret;
    }
}
