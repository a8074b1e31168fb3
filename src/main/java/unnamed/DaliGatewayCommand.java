/*
 * Base for C-Bus DALI gateway commands. runCommand first lets a subclass parse its tokens and then
 * execute. Helpers here read the command type, gateway, line, address, bitmask and hex arguments.
 * Parsing fills shared fields such as gateway, lineA and typeOverride, which execution then reads,
 * so parsing must finish before sending. executeWithPolling builds requests through buildPayload
 * and sends each one under the gateway lock with sendWithLock, polling while the gateway reports
 * it is busy.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.DaliEcgAddressEnum;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.castor.core.util.HexDecoder;

public abstract class DaliGatewayCommand extends Command {

    /** Default maximum number of polls */
    private int maxPollCount = 10;
    /** Default polling delay in milliseconds */
    private int pollDelay = 1500;
    /** Default lock retries count */
    private int lockRetries = 3;
    /** Default lock retry delay in milliseconds */
    private int lockRetryDelay = 1000;

    public static final int MAX_BROADCAST_ADDRESS = DaliEcgAddressEnum.BROADCAST.MAX;
    /**
     * Each call builds a new EnumSet, so a caller may change the returned set without affecting
     * other callers. In parseAddressInt this set accepts short, group and broadcast addresses.
     */
    public static final EnumSet<DaliEcgAddressEnum> allAddressTypes() {
        return EnumSet.of(DaliEcgAddressEnum.SHORT, DaliEcgAddressEnum.GROUP, DaliEcgAddressEnum.BROADCAST);
    }
    public static final EnumSet<DaliEcgAddressEnum> shortAddressTypes() {
        return EnumSet.of(DaliEcgAddressEnum.SHORT);
    }

    /**
     * runCommand calls this first. Implementations read tokens and fill fields such as gateway,
     * lineA and typeOverride, and they report a syntax error into the response before throwing
     * ArgException.
     */
    public abstract void parseArguments(AccessContext context, StringTokenizer tokens, Response response) throws ArgException;
    /**
     * runCommand calls this only after parseArguments succeeds. Failures surface as
     * CBusCommandException, which runCommand turns into a 400 response.
     */
    public abstract CbusDaliStatus executeCommand(AccessContext context, Response response) throws CBusCommandException;

    /**
     * When non-null, executeWithPolling sends one request of this type and does no polling. It is
     * set from the first token by parseGatewayArgs or through setTypeOverride.
     */
    private CbusCALExtCommandType typeOverride = null;
    /**
     * Type of the first request in auto mode. It stays EXECUTE unless setDefaultType supplies a
     * non-null value.
     */
    private CbusCALExtCommandType defaultType = CbusCALExtCommandType.EXECUTE;
    /**
     * Must be set, by setGateway or parseGatewayArgs, before any send, since sendWithLock takes
     * the network, lock and signature from it and sendCommand takes the unit address.
     */
    public CBusDaliGateway gateway;
    /**
     * true selects DALI line A and false selects line B, as decided by parseLineArg.
     */
    public boolean lineA;
    /**
     * Passed unchanged into every request configured by sendCommand.
     */
    public CbusDaliCommandType daliCommandType = null;
    private CbusDaliStatus statusCache = null;
    private CbusDaliStatus pendingStatus;
    /**
     * Payload of the last completed send. It stays null until sendWithLock finishes one.
     */
    private String responsePayload = null;

    public final void setGateway(CBusDaliGateway gateway) {
        this.gateway = gateway;
    }

    public final void setTypeOverride(CbusCALExtCommandType type) {
        this.typeOverride = type;
    }

    public final void setDefaultType(CbusCALExtCommandType type) {
        if (type != null) {
            this.defaultType = type;
        }
    }

    public final void setLineA(boolean line) {
        this.lineA = line;
    }

    /**
     * Non-positive counts are ignored and the current value is kept; setPollDelay follows the same
     * rule.
     */
    public final void setMaxPollCount(int count) {
        if (count > 0) {
            this.maxPollCount = count;
        }
    }

    public final void setPollDelay(int delay) {
        if (delay > 0) {
            this.pollDelay = delay;
        }
    }

    public final String getResponsePayload() {
        return responsePayload;
    }

    /**
     * On an argument parse failure this returns false without writing to the response, since the
     * parse helpers report their own syntax error before throwing.
     */
    @Override
    protected final boolean runCommand(AccessContext context, StringTokenizer tokens, Response response) {
        try {
            parseArguments(context, tokens, response);
        } catch (ArgException e) {
            return false;
        }

        try {
            executeCommand(context, response);
        } catch (CBusCommandException e) {
            // Uses the first text available: the exception's message, then its cause's message,
            // then the exception class's simple name. For example, an exception with a null
            // message wrapping a cause whose message is "timeout" gives response 400 "timeout".
            String message = (e.getMessage() != null) ? e.getMessage()
                    : (e.getCause() != null && e.getCause().getMessage() != null ? e.getCause().getMessage() : e.getClass().getSimpleName());
            response.setResponse(400, message);
            return false;
        }

        return false;
    }

    /**
     * Called once for every request built, with the type being sent. In auto mode it therefore
     * runs for the default type and again for each POLL request.
     */
    protected abstract byte[] buildPayload(CbusCALExtCommandType extType);

    /**
     * Only configures the request; the actual transmission happens in sendWithLock.
     */
    private void sendCommand(DaliCommandRequest daliCmd, CbusCALExtCommandType extType) {
        daliCmd.configure(
                lineA,
                gateway.getUnitAddress(),
                extType,
                daliCommandType,
                buildPayload(extType),
                null
        );
    }

    private DaliCommandRequest createRequest(Response response, CbusCALExtCommandType extType) {
        // A fresh request is built for each send, so each poll in executeWithPolling gets its own
        // status and payload.
        DaliCommandRequest daliCmd = new DaliCommandRequest(response.createInfo());
        sendCommand(daliCmd, extType);

        return daliCmd;
    }

    /**
     * Matching ignores case: "A" or "0" gives true (line A), and "B" or "1" gives false. Null or
     * any other text reports a syntax error into the response and throws ArgException.
     */
    public final boolean parseLineArg(String lineArg, Response response) throws ArgException {
        boolean line;
        if (lineArg == null) {
            syntaxErrorInvalidParam(response, "<line>", "must be not be empty");
            throw new ArgException();
        } else if (lineArg.equalsIgnoreCase("A") || lineArg.equalsIgnoreCase("0")) {
            line = true;
        } else if (lineArg.equalsIgnoreCase("B") || lineArg.equalsIgnoreCase("1")) {
            line = false;
        } else {
            syntaxErrorInvalidParam(response, "<line>", lineArg);
            throw new ArgException();
        }
        return line;
    }

    /**
     * Same mapping as parseLineArg, but it reports nothing and returns null for null or
     * unrecognised text, so callers must check for null before unboxing.
     */
    public static Boolean parseLineValue(String lineArg) {
        if (lineArg == null) {
            return null;
        } else if (lineArg.equalsIgnoreCase("A") || lineArg.equalsIgnoreCase("0")) {
            return Boolean.TRUE;
        } else if (lineArg.equalsIgnoreCase("B") || lineArg.equalsIgnoreCase("1")) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }


    /**
     * Resolves a DALI gateway from its object id argument.
     */
    public final CBusDaliGateway resolveGateway(AccessContext context, String gatewayArg, Response response) throws ArgException {
        return findGatewayByObjectId(this, context, gatewayArg, response);
    }

    /**
     * Static so other Command types can reuse it; ArgException is created through the passed
     * command because it is an inner class of Command. The first CBusDaliGateway in the match
     * set's enumeration order wins, and other matched objects are skipped.
     */
    public static final CBusDaliGateway findGatewayByObjectId(Command command, AccessContext context, String gatewayId, Response response) throws ArgException {
        AddressMatchSet objSet = command.argAsObjects(gatewayId, response, "<cdg-object-id>", context, false, null);
        Enumeration<ManagedObject> objects = objSet.matches.elements();

        while (objects.hasMoreElements()) {
            ManagedObject obj = objects.nextElement();
            if (obj instanceof CBusDaliGateway) {
                return (CBusDaliGateway) obj;
            }
        }

        // Reached when nothing matched or when no match was a DALI gateway.
        syntaxError(response, "<cdg=(" + gatewayId + ")> is not found on network");
        throw command.new ArgException();
    }

    /**
     * Token order is an optional extended command type or the keyword AUTO, then the gateway
     * object id, then the line when isIncludeLine is true. For example, "AUTO <id> B" leaves
     * typeOverride null, resolves the gateway and sets lineA to false. A leading type token is
     * instead stored as typeOverride.
     */
    public final void parseGatewayArgs(AccessContext context, StringTokenizer tokens, Response response, boolean isIncludeLine) throws ArgException {
        String arg0 = nextArg(tokens);
        // OVERRIDE COMMAND TYPE
        typeOverride = parseExtCommandTypeOrNull(arg0, response);
        // AUTO TYPE KEYWORD, skip
        if ((typeOverride != null) || arg0.equalsIgnoreCase("AUTO")) {
            // Consumes the type or AUTO token so the gateway id is read from the next token;
            // otherwise the first token itself is the id.
            arg0 = nextArg(tokens);
        }
        gateway = resolveGateway(context, arg0, response);
        // LINE
        if (isIncludeLine) {
            lineA = parseLineArg(nextArg(tokens), response);
        }
    }

    public final void parseDefaultArgs(AccessContext context, StringTokenizer tokens, Response response) throws ArgException {
        parseGatewayArgs(context, tokens, response, true);
    }

    private CbusCALExtCommandType parseExtCommandType(String argAsText, Response response, boolean validate) throws ArgException {
        return CbusCALExtCommandType.parse(argAsText);
    }

    /**
     * Turns an ArgException into null, so parseGatewayArgs can treat a first token that is not a
     * type as the gateway id instead of failing.
     */
    private CbusCALExtCommandType parseExtCommandTypeOrNull(String argAsText, Response response) {
        try {
            return parseExtCommandType(argAsText, response, false);
        } catch (ArgException e) {
            return null;
        }
    }

    /**
     * The value is accepted when any kind in validAddresses matches it, so passing
     * shortAddressTypes rejects group and broadcast values that allAddressTypes would accept. A -1
     * for a non-optional argument still goes through the check.
     */
    public final int parseAddressInt(String argAsText, Response response, String argName, EnumSet<DaliEcgAddressEnum> validAddresses, boolean isOptional) throws ArgException {
        // Anything other than -1 for an optional argument is checked against the allowed address
        // kinds, and a value outside them is reported as reserved.
        final int address = argAsInteger(argAsText, response, argName, isOptional);
        if (address == -1 && isOptional) {
            return address;
        }
        boolean isValid = validAddresses.stream().anyMatch(v -> v.matches(address));
        if (!isValid) {
            syntaxErrorReservedIntegerParam(response, argName, String.valueOf(address));
            throw new ArgException();
        }
        return address;
    }

    private static boolean isAddressInSet(int address, EnumSet<DaliEcgAddressEnum> validAddresses) {
        return validAddresses.stream().anyMatch(v -> v.matches(address));
    }

    private int parseAddressDefault(String argAsText, Response response, String argName, boolean isOptional) throws ArgException {
        return parseAddressInt(argAsText, response, argName, allAddressTypes(), isOptional);
    }

    /**
     * SneakyThrows lets ArgException leave this method even though it declares no throws clause.
     */
    @SneakyThrows
    public final byte[] parseBitmask(String arg, Response response, String argName, int bitmaskSizeBits) {
        // The size must be a whole number of bytes and at least one byte; for example, 64 bits
        // means 16 hex digits and 8 bytes.
        if ((bitmaskSizeBits % 8 != 0) || (bitmaskSizeBits < 8)) {
            syntaxErrorInvalidParam(response, argName, "bitmask size must be valid");
            throw new ArgException();
        }
        if (arg == null) {
            syntaxErrorInvalidParam(response, argName, "address bitmask hex length must be not be empty");
            throw new ArgException();
        }
        arg = arg.trim();
        if (arg.length() == 0) {
            syntaxErrorInvalidParam(response, argName, "address bitmask hex length must be not be 0");
            throw new ArgException();
        }
        // Up to two leading marker characters are read. L or R (either case) zero-pads on the left
        // or right to full length. > reverses the decoded bytes, while < keeps the default order
        // and only counts as a marker.
        String prefix = arg.substring(0, (arg.length() >= 2) ? 2 : arg.length());
        final boolean isPadLeft = prefix.toUpperCase(Locale.ENGLISH).contains("L");
        final boolean isPadRight = prefix.toUpperCase(Locale.ENGLISH).contains("R");
        final boolean isLsbFirst = prefix.contains(">");
        final boolean isMsbFirst = prefix.contains("<");

        // Each marker kind present strips one character from the front. For example, "L>1F" with
        // 64 bits strips two characters, left-pads "1F" to "000000000000001F", decodes 8 bytes and
        // reverses them so the first byte is 0x1F.
        int prefixLength = (isLsbFirst || isMsbFirst) ? 1 : 0;
        prefixLength += (isPadLeft || isPadRight) ? 1 : 0;
        String hexArg = arg.substring(prefixLength);
        final int hexLength = bitmaskSizeBits / 4;
        if (isPadLeft) {
            hexArg = StringUtils.leftPad(hexArg, hexLength, "0");
        } else if (isPadRight) {
            hexArg = StringUtils.rightPad(hexArg, hexLength, "0");
        }

        // Padding never truncates, so input longer than hexLength fails here, as does unpadded
        // input of the wrong length.
        if (hexArg.length() != hexLength) {
            syntaxErrorInvalidParam(response, argName, "address bitmask hex length must be " + hexLength);
            throw new ArgException();
        }
        byte[] outputBytes;
        try {
            outputBytes = HexDecoder.decode(hexArg);
        } catch (Exception e) {
            syntaxErrorInvalidParam(response, argName, "decode error " + e.getMessage());
            throw new ArgException();
        }
        if (outputBytes == null || outputBytes.length != bitmaskSizeBits / 8) {
            syntaxErrorInvalidParam(response, argName, "decoded address bitmask length must be " + (bitmaskSizeBits / 8));
            throw new ArgException();
        }
        if (isLsbFirst) {
            ArrayUtils.reverse(outputBytes);
        }
        return outputBytes;
    }

    public final byte[] parseBitmask64(String arg, Response response, String argName) {
        return parseBitmask(arg, response, argName, 64);
    }

    /**
     * Each value is written as a hex byte by ByteStringUtil.toHexByte, followed by a space, with
     * an extra space after every fourth value and a newline after every eighth. These separators
     * are kept after the last value too.
     */
    public static String formatIntArray(int[] buffer) {
        if (buffer == null) {
            return null;
        }
        final StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < buffer.length) {
            b.append(ByteStringUtil.toHexByte(buffer[i]));
            b.append(" ");
            if ((i % 4) == 3) {
                b.append(" ");
            }
            if ((i % 8) == 7) {
                b.append("\n");
            }
            i++;
        }
        return b.toString();
    }

    /**
     * Byte.toUnsignedInt maps signed bytes to 0..255; for example, -1 becomes 255.
     */
    public static int[] toUnsignedIntArray(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        final int result[] = new int[buffer.length];
        int i = 0;
        while (i < result.length) {
            result[i] = Byte.toUnsignedInt(buffer[i]);
            i++;
        }
        return result;
    }


    /**
     * The text must be exactly twice minLength characters and must decode to exactly minLength
     * bytes; for example, minLength 8 needs 16 hex digits. Any failure, including a decode
     * exception, yields null instead of an error.
     */
    public static byte[] decodeHexBytes(String hexValue, int minLength, boolean fillLeft) {
        if (hexValue == null) {
            return null;
        }
        if (hexValue.length() != (minLength << 1)) {
            return null;
        }
        byte[] outputBytes;
        try {
            outputBytes = HexDecoder.decode(hexValue);
        } catch (Exception e) {
            return null;
        }
        if (outputBytes == null || outputBytes.length != minLength) {
            return null;
        }
        return outputBytes;
    }

    /**
     * Bit j of byte i lands at index i*8+j, least significant bit first; for example, byte 0x05
     * sets indexes 0 and 2.
     */
    private static boolean[] toBitArray(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final boolean[] result = new boolean[bytes.length << 3];
        int i = 0;
        while (i < bytes.length) {
            byte bit = 1;
            byte b = bytes[i];
            int max = (i << 3) + 8;
            int j = i << 3;
            while (j < max) {
                result[j] = (b & bit) == bit;
                // The cast makes the eighth mask 0x80, a negative byte. Both operands widen with
                // the same sign extension, so (b & bit) == bit still tests the top bit.
                bit = (byte) (bit << 1);
                j++;
            }
            i++;
        }
        return result;
    }

    /**
     * Expects exactly 16 hex digits and returns 64 flags in the same LSB-first order as
     * toBitArray. It returns null when decodeHexBytes rejects the text.
     */
    public static boolean[] parseBitArray(String hexValue) {
        byte[] bytes = decodeHexBytes(hexValue, 8, false);
        if (bytes == null) {
            return null;
        }
        final boolean[] result = new boolean[bytes.length << 3];
        int i = 0;
        while (i < bytes.length) {
            byte bit = 1;
            byte b = bytes[i];
            int max = (i << 3) + 8;
            int j = i << 3;
            while (j < max) {
                result[j] = (b & bit) == bit;
                bit = (byte) (bit << 1);
                j++;
            }
            i++;
        }
        return result;
    }

    /**
     * Sends the request synchronously with a response expected and retries turned off. It first
     * reports the DALI command, line, payload and send form, then holds the gateway lock only
     * around send and records the reply's line, status and payload afterwards.
     */
    @SneakyThrows
    private void sendWithLock(AccessContext context, Response response, DaliCommandRequest daliCmd) {
        daliCmd.listener = context.getSession();
        daliCmd.setNetwork(gateway.getNetwork());
        daliCmd.setLogging(true);
        daliCmd.setSynchronous(true);
        daliCmd.setResponseExpected(true);
        daliCmd.retryCount = 0;
        daliCmd.setRetryOverride(0);
        response.setResponse(120, "DaliCommand=" + daliCmd.getDaliCommand());
        response.setResponse(120, "Line=" + (daliCmd.isLineA() ? "A" : "B"));
        response.setResponse(120, "Payload=$" + daliCmd.getPayloadHex());
        response.setResponse(100, "SendCommand=" + daliCmd.getSendCommand());

        boolean isLocked = false;
        try {
            String lockError = gateway.lock(context);
            int retry = 0;
            // gateway.lock returns null on success or an error text otherwise. With lockRetries at
            // 3 the loop allows three retries, four attempts in all, each retry logged as 528 and
            // delayed by lockRetryDelay.
            while ((lockError != null) && (retry++ < lockRetries)) {
                response.setResponse(528, "LockError=" + lockError);
                sleepMillis(response, lockRetryDelay);
                lockError = gateway.lock(context);
            }
            if (lockError != null) {
                response.setResponse(527, "LockError=Fail");
                // Thrown inside the try, so the catch below also reports it as 524/525 before
                // rethrowing it.
                throw new CBusCommandException("Lock error");
            }
            isLocked = true;
            daliCmd.send();
        } catch (CBusCommandException e) {
            response.setResponseWithSignature(524, gateway.signature, "Command send error");
            response.setResponseWithSignature(525, gateway.signature, e.getMessage());
            throw e;
        } finally {
            if (isLocked) {
                gateway.unlock(context);
            }
        }

        response.setResponse(300, "Response=" + daliCmd.getLine(0));
        response.setResponse(320, "ResponseStatus=" + daliCmd.getStatus().name());
        response.setResponse(320, "ResponsePayload=" + daliCmd.getResponsePayload());
        daliCmd.getStatus();
        // Kept so callers can read the reply through getResponsePayload after execution.
        responsePayload = daliCmd.getResponsePayload();
    }

    /**
     * Turns an interruption into response 526 and a CBusCommandException, so a failed sleep
     * propagates the same way a send error does.
     */
    @SneakyThrows
    private static void sleepMillis(Response response, int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            response.setResponse(526, e.getMessage());
            throw new CBusCommandException("Thread error");
        }
    }

    /**
     * With no typeOverride, sends defaultType first. While the status is IN_PROGRESS or FAIL_BUSY,
     * it waits pollDelay and sends a POLL request, up to maxPollCount polls; with the defaults
     * that is at most 10 polls and 15 s of sleeping. The last status is returned, which may still
     * be IN_PROGRESS when the polls run out.
     */
    public final CbusDaliStatus executeWithPolling(AccessContext context, Response response) {
        // 1. Typed command
        if (typeOverride != null) {
            DaliCommandRequest daliCmd = createRequest(response, typeOverride);
            sendWithLock(context, response, daliCmd);
            return daliCmd.getStatus();
        }

        // 2. Auto command
        int pollCount = 0;
        DaliCommandRequest daliCmd = createRequest(response, defaultType);
        sendWithLock(context, response, daliCmd);
        CbusDaliStatus v = daliCmd.getStatus();
        while (pollCount < maxPollCount && (v == CbusDaliStatus.IN_PROGRESS || v == CbusDaliStatus.FAIL_BUSY)) {
            pollCount++;

            sleepMillis(response, pollDelay);

            response.setResponse(120, "=========== #" + pollCount + " ==============");
            daliCmd = createRequest(response, CbusCALExtCommandType.POLL);
            sendWithLock(context, response, daliCmd);
            v = daliCmd.getStatus();
        }

        return v;
    }

    /**
     * Evaluated at call time, so it reflects typeOverride when invoked: true in auto mode or when
     * the override is EXECUTE.
     */
    public Supplier<Boolean> executeCondition = () -> (typeOverride == null || (typeOverride == CbusCALExtCommandType.EXECUTE));

    /**
     * Throws ArgException, without adding any text to the response, from code that declares no
     * throws clause.
     */
    @SneakyThrows
    public final void failArgs() {
        throw new ArgException();
    }

}
