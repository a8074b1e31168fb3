/*
 * Decodes telephony SAL responses and sends telephony control commands. processResponse walks a
 * SAL string that may hold several commands back to back, uses each command's length field to cut
 * out its slice, and passes that slice to a per-type parser that turns parameter fields and
 * hex-encoded digits into readable text for the log and trace. The send methods map caller text to
 * the numeric tokens the parsers decode (normal/isolate to 0/1, out/in to 1/2), build a command,
 * attach it to the caller's context and this network, and send it. The application reports no
 * channels and resolves no addresses, and its lifecycle methods set fixed state numbers.
 */
package com.brinono.cgate.cbus.app.telephony;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import unnamed.AddressMatchSet;
import unnamed.ByteStringUtil;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.TraceLog;

/**
 * C-Bus telephony application.
 */
public class CBusTelephonyApplication extends CBusBaseApplication {

    /**
     * Construct an application of this type as part of a network.
     *
     * @param network the network that this will be part of
     * @param type    the type of this application on the network
     */
    public CBusTelephonyApplication(CBusBaseNetwork network, int type, String regId, String narrowId) {
        super(network, type, regId, narrowId);
    }

    @Override
    public final int getChannelCount() {
        return 0;
    }

    @Override
    public final boolean isEnabled() {
        // Asking whether the application is enabled also sets its state, so every call has that
        // side effect; the answer is always true.
        this.setState(3);
        return true;
    }

    @Override
    public final void onStart() {
        this.setState(4);
    }

    @Override
    public final void onStop() {
        this.setState(2);
    }

    @Override
    public final void logState() {
        SysEvent.log(3, 701, signature, "state=" + getState());
    }

    @Override
    public final void validateAddress(String name, AddressMatchSet groupAddr, boolean uniqueID, String root) throws DoesNotExistException {
        // No address name ever resolves for this application; every lookup fails with
        // DoesNotExistException.
        throw new DoesNotExistException();
    }

    @Override
    protected final boolean processResponse(String sal, int sourceUnit, CommandResult[] cmdResult) {

        int offset;
        int salLen, cmdLen, cmdSalLen;
        int dataLen;
        int type;
        String extra;
        String logEntry;
        String logStr = null;

        salLen = sal.length();
        CommandResultList batch = new CommandResultList(cmdResult);

        offset = 0;
        // The loop runs while at least four characters remain, enough for a command's length and
        // type fields. A shorter tail is ignored, and the call still returns true.
        while (offset <= salLen - 4) {

            // get command length
            try {
                cmdLen = ByteStringUtil.firstByte(sal.substring(offset, offset + 2));
            } catch (NumberFormatException ex) {
                SysEvent.log(4, 824, signature, "bad SAL response: " + sal);
                return false;
            }

            // dataLen comes from the length field via extractAddress, and each data field is two
            // characters, so a slice is 2 + 2 × dataLen characters. For example, dataLen 3 gives 8
            // characters covering the length, the type and two more fields.
            dataLen = ByteStringUtil.extractAddress(cmdLen);
            cmdSalLen = 2 + (dataLen << 1);
            // A zero or negative length, or a slice that would run past the end of the string,
            // rejects the whole response.
            if (dataLen <= 0 || offset + cmdSalLen > salLen) {
                SysEvent.log(4, 824, signature, "unknown response: " + sal);
                return false;
            }

            try {

                // get command type
                type = ByteStringUtil.firstByte(sal.substring(offset + 2, offset + 4));
                extra = "";
                // rawSal holds this command alone, so the helpers read fixed offsets within it:
                // type at 2–4, first parameter at 4–6, and digits from 6 onward.
                String rawSal = sal.substring(offset, offset + cmdSalLen);
                // Parsers may throw on a short slice or an out-of-range code; the catches below
                // turn that into a logged rejection of the whole response.
                switch (type) {

                    case 0x01:
                        logStr = "line_on_hook";
                        break;

                    case 0x02:
                        logStr = "line_off_hook";
                        extra = hexToUtf8(rawSal);
                        break;

                    case 0x07:
                        logStr = "internet_connection_request_made";
                        break;

                    case 0x04:
                        logStr = "dial_in_failure";
                        // A dial-in failure always reads as "no_answer", whatever the slice
                        // contains.
                        extra = noAnswerReason();
                        break;

                    case 0x03:
                        logStr = "dial_out_failure";
                        extra = hexToBytes(rawSal);
                        break;

                    case 0x05:
                        logStr = "ringing";
                        extra = logError(rawSal);
                        break;

                    case 0x06:
                        logStr = "last_number";
                        extra = parseLastNumber(rawSal);
                        break;

                    case 0x84:
                        logStr = "clear_diversion";
                        break;

                    case 0x82:
                        logStr = "reject_incoming_call";
                        break;

                    case 0x81:
                        logStr = "recall_last_number_request";
                        extra = parseRecallType(rawSal);
                        break;

                    case 0x80:
                        logStr = "isolate_secondary_outlet";
                        extra = parseIsolationMode(rawSal);
                        break;

                    case 0x83:
                        logStr = "divert";
                        extra = parseDivertNumber(rawSal);
                        break;

                    default:
                        // An unknown type rejects the whole response, and the full SAL string is
                        // logged.
                        SysEvent.log(4, 824, signature, "unknown SAL command: " + sal);
                        return false;
                }

                String logExtra = extra;
                // A space is added only when extra is non-empty. This gives, for example,
                // "line_on_hook sourceUnit=3" but "ringing 5551234 sourceUnit=3".
                if (extra.length() > 0)
                    logExtra = ' ' + logExtra;

                // log this
                logEntry = logStr + logExtra +
                        " sourceUnit=" + Integer.toString(sourceUnit) +
                        batch.describe();
                logInfo(logEntry);

                TraceLog.record(true, this.getLabel(), logStr, signature, extra, sourceUnit, batch.getResults());

                // The offset advances only after the command is logged, so commands before a bad
                // one stay logged even when the call returns false.
                offset += cmdSalLen;

            } catch (NumberFormatException ex) {
                SysEvent.log(4, 824, signature, "bad SAL response: " + sal);
                return false;

            } catch (Exception ex) {
                SysEvent.log(4, 824, signature, "bad SAL response: " + sal);
                return false;
            }
        }

        return true;
    }

    private String parseDivertNumber(String rawSal) {
        String extra;
        extra = "";
        // Digits start at 4 here, straight after the type, because divert has no parameter field.
        // A slice of four characters or fewer gives an empty number.
        if (rawSal.length() > 4)
            extra = decodeHex(rawSal.substring(4, rawSal.length()));
        return extra;
    }

    private static String parseIsolationMode(String sal) {
        String rTypeString = null;
        // 0 means normal and 1 means isolate, the same tokens setIsolationMode sends; any other
        // value ends in a NumberFormatException.
        int callDisposition = parseHexInRange(sal.substring(4, 6), 0, 1);

        switch (callDisposition) {

            case 0:
                rTypeString = "normal";
                break;

            case 1:
                rTypeString = "isolate";
                break;

            default:
                throw new NumberFormatException("Unknown isolation mode: " + Integer.toString(callDisposition));
        }
        return rTypeString;
    }

    private static String parseRecallType(String rawSal) {
        String extra;// recall request type
        extra = "";
        // 1 means out and 2 means in, the same tokens recallLastNumber sends.
        int rType = parseHexInRange(rawSal.substring(4, 6), 1, 2);
        switch (rType) {

            case 1:
                extra += "out";
                break;

            case 2:
                extra += "in";
                break;

            default:
                throw new NumberFormatException("Unknown type of last number request: " + Integer.toString(rType));
        }
        return extra;
    }

    private String parseLastNumber(String sal) {
        String extra;// direction type
        extra = "";
        // The first parameter gives the direction (1 out, 2 in), and any digits follow from offset
        // 6.
        int direction = parseHexInRange(sal.substring(4, 6), 1, 2);
        switch (direction) {

            case 1:
                extra += "out";
                break;

            case 2:
                extra += "in";
                break;

            default:
                throw new NumberFormatException("Unknown type of last number: " + Integer.toString(direction));
        }

        // number, if any
        String number = "";
        if (sal.length() > 6) {
            number = decodeHex(sal.substring(6, sal.length()));
        }

        // prefix with a space
        if (number.length() > 1)
            number = ' ' + number;

        return extra + number;
    }

    private String logError(String sal) {
        String extra;// decoded digits, if any
        extra = "";
        // Ringing digits start at 6, so the field at 4–6 is skipped and not read.
        if (sal.length() > 6)
            extra = decodeHex(sal.substring(6, sal.length()));
        return extra;
    }

    private static String noAnswerReason() {
        return "no_answer";
    }

    private static String hexToBytes(String sal) {
        // The reason code is used directly as an index into dialFailureReasons. The range starts
        // at 1, so the null entry at index 0 is never returned, and it ends at the last entry (5,
        // "busy").
        int reason = parseHexInRange(sal.substring(4, 6), 1, dialFailureReasons.length - 1 );
        return dialFailureReasons[ reason ];
    }

    private String hexToUtf8(String sal) {
        String direction;// direction type
        String reasonType;// reason type
        String extra = "";
        int v1 = ByteStringUtil.firstByte(sal.substring(4, 6));

        // Values of 0x10 or more mean outgoing, with the reason in the upper four bits, and the
        // lower four bits are dropped. So 0x20 gives out data, 0x12 gives out voice, and 0x03
        // gives in other.
        if (v1 >= 0x10) {
            direction = DIR_OUT;
            v1 >>= 4;
        }
        else
            direction = DIR_IN;

        switch (v1) {

            case 1:
                reasonType = REASON_VOICE;
                break;

            case 2:
                reasonType = REASON_DATA;
                break;

            case 3:
                reasonType = REASON_OTHER;
                break;

            default:
                throw new NumberFormatException("Unknown reason code: " + Integer.toString(v1));
        }

        if (sal.length() > 6) {
            extra = decodeHex(sal.substring(6, sal.length()));
        }

        // prefix with a space
        if (extra.length() > 1)
            extra = ' ' + extra;

        // The result is the direction, a space, the reason, then any digits; 0x10 followed by
        // digits gives "out voice 5551234".
        return direction + ' ' + reasonType + extra;
    }

    private static String decodeHex(String digits) {
        int v;
        char c;
        // Each pair of characters is one character code in base 16, so "414243" becomes "ABC". An
        // odd trailing character is ignored, and a non-hex pair throws NumberFormatException to
        // processResponse's catch.
        int n = digits.length() / 2;
        String result = "";

        for (int i = 0; i < n; i++) {
            v = Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
            c = (char)(v);
            result += c;
        }

        return result;
    }


    //////////////////////////////////////////////////////////////////////
    // METHODS
    //////////////////////////////////////////////////////////////////////

    //
    // Set isolation mode
    //
    public final void setIsolationMode(String mode, CommandResult cmdResult)
            throws MethodException {

        int dispositionToken;

        // Matching is case-insensitive; null and any other word are rejected before a command is
        // built.
        if (mode == null)
            throw new MethodParameterException("Bad mode");

        if (mode.equalsIgnoreCase("normal"))
            dispositionToken = 0;
        else if (mode.equalsIgnoreCase("isolate"))
            dispositionToken = 1;
        else
            throw new MethodParameterException("Bad mode");


        CBusTelephonyIsolateCommand cmd;
        cmd = new CBusTelephonyIsolateCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        cmd.setParameters(unitAddress, dispositionToken);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            // The failure is reported first, then rethrown with the same message; the other send
            // methods here do the same.
            ex.report();
            throw new MethodException(ex.getMessage());
        }
    }

    //
    // Recall last number
    //
    public final void recallLastNumber(String type, CommandResult cmdResult)
            throws MethodException {

        int requestToken;

        if (type == null)
            throw new MethodParameterException("Bad type");

        // "out" maps to 1 and "in" maps to 2, the values parseRecallType decodes.
        if (type.equalsIgnoreCase("out"))
            requestToken = 1;
        else if (type.equalsIgnoreCase("in"))
            requestToken = 2;
        else
            throw new MethodParameterException("Bad type");

        CBusTelephonyRecallLastRequestCommand cmd;
        cmd = new CBusTelephonyRecallLastRequestCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        cmd.setParameters(unitAddress, requestToken);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            ex.report();
            throw new MethodException(ex.getMessage());
        }

    }

    //
    // Reject incoming call
    //
    public final void rejectIncomingCall(CommandResult cmdResult) throws MethodException {

        CBusTelephonyRejectIncomingCallCommand cmd;
        cmd = new CBusTelephonyRejectIncomingCallCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        cmd.setParameters(unitAddress);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            ex.report();
            throw new MethodException(ex.getMessage());
        }

    }

    //
    // Divert incoming call
    //
    public final void divertCall(String extension, CommandResult cmdResult) throws MethodException {

        if (extension == null)
            throw new MethodParameterException("Bad number");
        // The number must have 1 to 16 characters; an empty or longer number is rejected before
        // sending.
        if (extension.length() <= 0 || extension.length() > 16)
            throw new MethodParameterException("Bad number");

        CBusTelephonyDivertCommand cmd;
        cmd = new CBusTelephonyDivertCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        cmd.setParameters(unitAddress, extension);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            ex.report();
            throw new MethodException(ex.getMessage());
        }

    }

    //
    // Clear divert
    //
    public final void clearDiversion(CommandResult cmdResult) throws MethodException {

        CBusTelephonyClearDiversionCommand cmd;
        cmd = new CBusTelephonyClearDiversionCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        cmd.setParameters(unitAddress);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            ex.report();
            throw new MethodException(ex.getMessage());
        }

    }

    private static boolean isSupported() {
        return false;
    }

    private int pendingCount = 0;

    /**
     * These tokens are what hexToUtf8 joins into the line_off_hook text.
     */
    private static String
    DIR_OUT = "out",
            DIR_IN = "in",
            REASON_VOICE = "voice",
            REASON_DATA = "data",
            REASON_OTHER = "other";

    /**
     * Indexed by dial-failure reason code; entry 0 is null so that codes 1–5 line up with their
     * names.
     */
    private static String dialFailureReasons[] = {
            null, "no_dialtone", "no_answer", "no_ack_prompt", "unobtainable", "busy"
    };
}
