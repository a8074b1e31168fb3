/*
 * Builds an extended command packet from a group id and four data bytes, then decides whether
 * incoming hex replies answer it. initFields resets state, stores each value as a hex byte,
 * assembles the packet and marks a reply as expected. The reply checks later compare input against
 * those stored hex strings, so they rely on initFields having run first. Full replies go through
 * matchesExtended, which checks length, header and group before handing the tail to parseResponse.
 * Shorter replies go straight to acceptsShort. parseResponse records the reply's group byte and
 * reports either an acknowledgement or a NACK.
 */
package unnamed;

import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

public class CalExtendedCommand extends UnitReplyCommand {

    private static byte sendPrefixA = (byte) 0xE0;
    private static byte replyPrefixA = (byte) 0xE3;
    private static byte sendPrefixB = (byte) 0xE0;
    private static byte replyPrefixB = (byte) 0xE3;
    private static byte ackCodeA = (byte) 0x81;
    private static byte ackCodeB = (byte) 0x82;
    private static byte ackCodeC = (byte) 0x83;
    private static byte ackCodeD = (byte) 0x84;
    private static byte indexZero = (byte) 0x00;
    private static byte indexOne = (byte) 0x01;
    private static byte indexTwo = (byte) 0x02;
    private static byte indexThree = (byte) 0x03;
    private static byte tagDA = (byte) 0xDA;
    private static byte tagDD = (byte) 0xDD;
    private static byte tagD0 = (byte) 0xD0;
    private static byte tagDC = (byte) 0xDC;
    private static byte tagDB = (byte) 0xDB;
    private static byte tagB6 = (byte) 0xB6;
    private static byte modeZero = (byte) 0x00;
    private static byte modeOne = (byte) 0x01;
    private static byte modeTwo = (byte) 0x02;
    private static byte modeThree = (byte) 0x03;
    private static byte modeFour = (byte) 0x04;
    private static byte flagOne = (byte) 0x01;
    private static byte flag10 = (byte) 0x10;
    private static byte flag20 = (byte) 0x20;
    private static byte flag40 = (byte) 0x40;
    private static byte levelZero = (byte) 0x00;
    private static byte levelOne = (byte) 0x01;
    private static byte levelTwo = (byte) 0x02;
    private static byte levelThree = (byte) 0x03;
    private static byte levelFour = (byte) 0x04;
    private static byte levelFive = (byte) 0x05;
    private static byte levelSix = (byte) 0x06;
    private static byte noneValue = (byte) 0xFF;
    private String tagHex;
    private String dataHex1;
    private String dataHex2;
    private String dataHex3;
    private String dataHex4;
    private String suffixHex;
    /**
     * Appended to the packet only when initFields runs, so a subclass must set it before that
     * call; by default it is empty and adds nothing.
     */
    protected String trailer = "";

    private boolean checked;

    private String groupHex = "";

    public CalExtendedCommand() {

        super(null);

    }

    public final void initFields(int groupId, int value1, int value2, int value3, int value4) {

        // Clears the group kept from an earlier reply, so a reused instance starts fresh before
        // the new values are stored.
        reset();

        this.groupId = groupId;
        this.tagHex = toHexByte(groupId);
        this.dataHex1 = toHexByte(value1);
        this.dataHex2 = toHexByte(value2);
        this.dataHex3 = toHexByte(value3);
        this.dataHex4 = toHexByte(value4);
        // An acknowledging reply must carry this value right after its two-char prefix, followed
        // by dataHex3 and dataHex4.
        this.suffixHex = toHexByte(131);

        this.packet = "\\46" + tagHex + "00";
        this.packet += dataHex1 + dataHex2 + dataHex3 + dataHex4 + trailer;

        responseExpected = true;
        setMode(1);
        stage = 2;
    }


    @Override
    protected final boolean matchesExtended(String strHex) {

        // A full reply needs at least 20 hex chars. The group byte sits at chars 2-4, and
        // parseResponse gets everything from char 8 on, which must itself be at least 12 chars
        // long.
        if(strHex.length() < 20) {
            return false;
        }

        if( !isResponseHeader(strHex) ) {
            return false;
        }

        if( firstByte(strHex.substring(2, 4)) != groupId ) {
            return false;
        }

        if( !parseResponse(strHex.substring(8)) ) {
            return false;
        }

        matched = true;

        return true;
    }

    @Override
    protected final boolean acceptsShort(String strHex) {

        // The short form is parsed whole, so only the 12-char minimum of parseResponse applies
        // here.
        if(strHex.length() < 12) {
            return false;
        }

        if( !parseResponse(strHex) ) {
            return false;
        }

        return true;
    }


    @Override
    protected final boolean parseResponse(String strHex) {

        boolean isMine = false;

        // A reply qualifies when its first hex digit plus '0' equals the hex of 224 and its second
        // digit, read through firstByte, lies in 3 to 14. Chars 8-10 are then kept as the group.
        if (strHex != null && strHex.length() >= 12 &&
                (strHex.charAt(0) + "0").equalsIgnoreCase(toHexByte(224))
                && firstByte(strHex.substring(1, 2)) >= 3 &&
                firstByte(strHex.substring(1, 2)) <= 14) {

            groupHex = strHex.substring(8, 10);
            isMine = true;
        }

        // Acknowledged when the reply echoes the suffix and both trailing data bytes
        if( isMine && strHex.indexOf(suffixHex + dataHex3 + dataHex4, 2) - 2 == 0 ) {
            // indexOf from 2, minus 2, is zero only when the match starts exactly at char 2. A
            // match at char 6 gives 4 and a miss gives -3, so both fall through.
            return true;
        }

        // This is checked even when the header test failed, so a NACK needs no matching header.
        if (handleNack(strHex)) {
            negAck = true;
            return true;
        }

        return false;
    }

    private boolean parseGroup(String strHex) {

        if (strHex != null && strHex.length() >= 12 &&
                (strHex.charAt(0) + "0").equalsIgnoreCase(toHexByte(224)) &&
                firstByte(strHex.substring(1, 2)) >= 3 &&
                firstByte(strHex.substring(1, 2)) <= 14) {

            groupHex = strHex.substring(8, 10);

            return true;
        }

        return false;
    }

    public final String getGroupHex() {
        // Never returns null; before any reply has been parsed it gives the empty string set by
        // reset.
        return (groupHex == null) ? "" : groupHex;
    }

    private boolean handleNack(String strHex) {

        ObjectSignature objectSignature = null;

        // Any reply of at least 10 chars that starts with 3B counts as a NACK, whatever command it
        // answers.
        if (strHex != null && strHex.length() >= 10 && strHex.startsWith("3B")) {
            String s = "CBusCALExtendedCommand.isNegAckReturned(): This is a NACK, but not sure if it is mine.";
            logMessage(objectSignature, s);
            return true;
        }

        return false;
    }

    public final String getDataHex3() { return dataHex3; }

    public final String getDataHex4() { return dataHex4; }

    public final String getTagHex() { return tagHex; }


    private static void logMessage(ObjectSignature objectSignature, String s) {
        SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, objectSignature, s);
    }

    @Override
    public final void reset() {
        // Cleared before the parent reset, so no group from an earlier reply survives.
        groupHex = "";
        super.reset();
    }



}
