/*
 * Static helpers convert between integers and two-digit uppercase hex text, sum and checksum hex
 * byte strings, and pack or test header bytes. The abstract class built on them models one
 * outgoing command, held as a packet string. sendInternal resolves a network, copies timeout and
 * retry limits from it unless they are overridden, and hands the command to the network's send.
 * Incoming traffic reaches the command through handleConfirmChars, which matches a one-character
 * packet code and records the terminator after it, and through addLine, which filters and stores
 * reply lines until enough have arrived. Threads block in awaitResponse or waitForCompletion on
 * the object's monitor and are woken by wakeWaiters; awaitResponse resends after a wait that ends
 * without completion. Subclasses decide which lines belong to them through matchesConfirm and
 * matchesReply.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.util.Arrays;

public abstract class ByteStringUtil
{
    private static String PREFIX_46 = "\\46";
    private static String PREFIX_05 = "\\05";
    private static String PREFIX_03 = "\\03";
    /**
     * Terminator characters that follow the packet code in a confirmation. handleConfirmChars
     * treats a dot (and a hash when strictHash is set) as success, while a hash, dollar or percent
     * wakes the waiter; awaitResponse then counts a failure, and a percent also triggers a clock
     * resync before the retry.
     */
    private static char DOT_CHAR = '.';
    private static char HASH_CHAR = '#';
    private static char DOLLAR_CHAR = '$';
    private static char PERCENT_CHAR = '%';
    /**
     * Length of the responses array; the constructor fills slot 0 only.
     */
    private int capacity = 12;
    ByteStringUtil parent;
    ByteStringUtil next;
    public AccessSession listener;
    /**
     * Hex command text to send. sendInternal copies it into label, and a retry restores it from
     * label, so a resend uses the text as it was at the first send even if packet was rewritten
     * since.
     */
    public String packet;
    public String label;
    private String tag;
    /**
     * Used for retries, confirm statistics, logging and confirm-failure reports, while iconNetwork
     * is used for sending and for recording results; the two are set separately.
     */
    protected CBusBaseNetwork parentNetwork;
    private String note;
    public CBusBaseNetwork iconNetwork;
    /**
     * Number of accepted reply lines that completes the command: addLine sets complete once
     * lineCount reaches it, so with 0 or 1 the first accepted line completes.
     */
    public int mode;
    protected int priority;
    public boolean responseExpected;
    /**
     * Field initializers run before the constructor body, so this value sizes lines and lineInfos;
     * addLine refuses lines beyond it.
     */
    protected int maxLines = 7;
    public Thread thread;
    private int timeoutMs = 3000;
    /**
     * Negative means sendInternal takes the network's responseDelay as timeoutMs; zero or more
     * replaces it on every send.
     */
    private int customTimeout = -1;
    protected boolean awaitingConfirm = false;
    private boolean deferred = false;
    public boolean fastWrite = false;
    protected boolean skipRetry = false;
    /**
     * maxRetries bounds how many resends awaitResponse makes, while retryLimit bounds failureCount
     * and abortCount; sendInternal sets both from the same source.
     */
    private int maxRetries = 2;
    /**
     * Zero or more fixes both retry limits; -1 copies the network's retries value; any other
     * negative value keeps the limits from before.
     */
    public int retryOverride = -1;
    public int retryCount = 0;
    private int retryLimit = 2;
    protected int failureCount = 0;
    private int abortCount = 0;
    /**
     * When set, a hash terminator is accepted as a confirmation instead of as an abort.
     */
    protected boolean strictHash = false;
    private boolean timeoutOnNoResponse = true;
    private boolean checkConfirm = true;
    protected boolean retriable = true;
    protected boolean autoCheck = true;
    public boolean active = true;
    private boolean pending;
    public boolean syncFastWrite = false;
    public boolean broadcast = false;
    protected boolean local = false;
    protected CommandResult[] responses = null;
    protected int responseCount = 0;
    /**
     * Passed to reportFailure so the network can identify which send failed.
     */
    int sendIndex = -1;
    protected Long requestTime = 0L;
    protected Long sentTime = 0L;
    protected String[] lines;
    protected ReplyPacket[] lineInfos;
    /**
     * Single character that handleConfirmChars and matchesConfirmChars compare with the first
     * character of an incoming confirmation.
     */
    protected char pktCode = ' ';
    private boolean gotConfirm = false;
    /**
     * Set by addLine when a line arrives but the command is not yet complete; awaitResponse clears
     * it before each wait and, when it is set afterwards, keeps waiting without counting a retry.
     */
    protected boolean partialReply = false;
    protected boolean waitingForReply = false;
    /**
     * Terminator seen by handleConfirmChars; awaitResponse reads it to choose the retry reason and
     * whether to count a failure.
     */
    private char lastTerminator = '\0';
    protected boolean complete = false;
    protected boolean responded = false;
    protected int lineCount;
    protected Long lastLineTime = 0L;
    protected boolean forceComplete = false;
    public boolean cancelled = false;
    
    /**
     * Reads n two-digit hex pairs from the start of s, each as one char; for example
     * hexToString("4142", 2) gives "AB". A non-hex pair makes the result null.
     */
    public static String hexToString(final String s, final int n) {
        String string = "";
        try {
            for (int i = 0; i < n; ++i) {
                string += (char)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return string;
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
    
    /**
     * Parses at most the first two characters as hex, so "0A3F" gives 10; a non-hex input throws
     * NumberFormatException.
     */
    public static final int firstByte(String substring) {
        if (substring.length() > 2) {
            substring = substring.substring(0, 2);
        }
        return Integer.parseInt(substring, 16);
    }
    
    /**
     * Adds every complete two-digit byte, ignoring an odd trailing character: "0102FF" gives 1 + 2
     * + 255 = 258. Returns -1 if any pair is not hex.
     */
    public static int checksumHex(final String s) {
        int n = 0;
        try {
            for (int length = s.length() / 2, i = 0; i < length; ++i) {
                n += Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
            }
            return n;
        }
        catch (NumberFormatException ex) {
            return -1;
        }
    }
    
    public static String calcChecksum(final String s) {
        // Example: "0102FF" sums to 258, whose low byte is 2; (2 ^ 0xFF) + 1 = 254 gives "FE", and
        // 258 + 254 = 512 has a low byte of 0. A -1 from checksumHex becomes 0xFF and yields "01".
        final int n = checksumHex(s) & 0xFF;
        // two's complement of the byte sum
        return toHexByte((n ^ 0xFF) + 1 & 0xFF);
    }
    
    /**
     * Treats the text as a two's-complement value whose width is eight bits per byte, rounding an
     * odd digit count up: "FF" is 8 bits, 255 exceeds 127 so it becomes 255 - 256 = -1; "7F" stays
     * 127 and "FFFF" is -1 over 16 bits.
     */
    public static int parseSignedHex(final String s) {
        final int n = (s.length() + 1) / 2 << 3;
        final double pow = Math.pow(2.0, n - 1);
        final double pow2 = Math.pow(2.0, n);
        int n2 = Integer.parseInt(s, 16);
        if (n2 > pow - 1.0) {
            n2 = (int)(n2 - pow2);
        }
        return n2;
    }
    
    /**
     * Turns the first n2 ints into chars and trims surrounding whitespace, so {65, 66, 32} with n2
     * = 3 gives "AB". Returns null when the array is null or shorter than n2.
     */
    public static String intsToString(final int[] array, final int n, final int n2) {
        if (array == null || n2 + 0 > array.length) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n2 + 0; ++i) {
            sb.append((char)array[i]);
        }
        return new String(sb).trim();
    }
    
    /**
     * Gives exactly two uppercase digits: 5 becomes "05", 255 "FF", and anything wider, including
     * 256 or a negative int, is clamped to "FF".
     */
    public static final String toHexByte(final int n) {
        String s = Integer.toHexString(n);
        if (s.length() < 2) {
            s = "0" + s;
        }
        if (s.length() > 2) {
            s = "FF";
        }
        return s.toUpperCase();
    }
    
    /**
     * Left-pads with zeros to 2 * n2 digits but never truncates: (10, 2) gives "000A", while
     * (0x12345, 2) stays "12345".
     */
    public static final String toHexPadded(final int n, final int n2) {
        String s = Integer.toHexString(n);
        while (s.length() < n2 << 1) {
            s = "0" + s;
        }
        return s.toUpperCase();
    }
    
    /**
     * A negative value is first shifted by 2^(8 * n2) into its unsigned form: (-1, 2) becomes
     * 65535 and "FFFF", (-2, 1) becomes 254 and "FE".
     */
    public static final String toHexUnsigned(int n, final int n2) {
        if (n < 0) {
            n = (int)(n + Math.pow(2.0, n2 << 3));
        }
        String s = Integer.toHexString(n);
        while (s.length() < n2 << 1) {
            s = "0" + s;
        }
        return s.toUpperCase();
    }
    
    /**
     * Clamps the byte count to 2..4 and keeps that many bytes of the reversed-order form: for
     * 0x1234 and 2, "34120000" gives "3412".
     */
    public static String hexPrefix(final int n, int n2) {
        if (n2 < 2) {
            n2 = 2;
        }
        else if (n2 > 4) {
            n2 = 4;
        }
        return toReversedHex(n).substring(0, n2 << 1);
    }
    
    /**
     * Pads to eight hex digits and reverses the byte order, so 0x1234 becomes "00001234" and then
     * "34120000"; the digits stay lowercase because Integer.toString is used.
     */
    public static String toReversedHex(final int n) {
        final StringBuffer sb = new StringBuffer(Integer.toString(n, 16));
        while (sb.length() < 8) {
            sb.insert(0, "0");
        }
        return sb.substring(6, 8) + sb.substring(4, 6) + sb.substring(2, 4) + sb.substring(0, 2);
    }
    
    private static boolean isExtended(final int n) {
        return (n & 0x80) != 0x0;
    }
    
    /**
     * An extended byte keeps its low five bits and any other byte its low three: 0xA5 gives 5, and
     * 0x2D gives 5.
     */
    public static int extractAddress(final int n) {
        if (isExtended(n)) {
            return n & 0x1F;
        }
        return n & 0x7;
    }
    
    private static int extractApplication(final int n) {
        if (isExtended(n)) {
            return n >> 5 & 0x3;
        }
        return n >> 3 & 0xF;
    }
    
    /**
     * Extended form sets bit 7, puts n in bits 6-5 and n2 in bits 4-0; otherwise n goes in bits
     * 6-3 and n2 in bits 2-0. (true, 1, 5) gives 0xA5 and (false, 5, 5) gives 0x2D. The asserts
     * only run with assertions enabled; without them, excess bits are masked off.
     */
    public static int buildAddressByte(final boolean b, final int n, final int n2) {
        int result;
        if (b) {
            assert n <= 3;
            result = 0x80 | (n & 0x3) << 5 | (n2 & 0x1F);
        }
        else {
            assert n <= 15;
            result = (n & 0xF) << 3 | (n2 & 0x7);
        }
        return result;
    }
    
    /**
     * True when the low three bits of the first byte are 6, as for "86", "06" or "8E"; null, short
     * or non-hex text gives false.
     */
    public static boolean isStatusReply(final String s) {
        if (s == null || s.length() < 2) {
            return false;
        }
        int firstByte;
        try {
            firstByte = firstByte(s.substring(0, 2));
        }
        catch (NumberFormatException ex) {
            return false;
        }
        return (firstByte & 0x7) == 0x6;
    }
    
    public static boolean isResponseHeader(final String s) {
        return s.startsWith("86") || s.startsWith("06");
    }
    
    /**
     * Once the header matches, characters 8-9 (the fifth byte) are read, so such input must be at
     * least ten characters long.
     */
    public static boolean isStatusPacket(final String s) {
        return isResponseHeader(s) && s.substring(8, 10).equals("32");
    }
    
    /**
     * Clears confirm and reply state before a resend, but keeps retryCount, failureCount and
     * abortCount so the limits apply across resends; partialReply, waitingForReply and lineInfos
     * are left as they are.
     */
    public void reset() {
        this.requestTime = 0L;
        this.sentTime = 0L;
        this.pktCode = ' ';
        this.gotConfirm = false;
        this.complete = false;
        this.lastTerminator = '\0';
        this.responded = false;
        this.forceComplete = false;
        this.cancelled = false;
        this.lineCount = 0;
        for (int i = 0; i < 7; ++i) {
            this.lines[i] = "";
        }
        this.lastLineTime = 0L;
    }
    
    /**
     * Copies confirm and reply progress from another command; Arrays.copyOf gives new arrays
     * holding the same string and ReplyPacket references. requestTime, pktCode and lastTerminator
     * are not copied.
     */
    public final void copyFrom(final ByteStringUtil byteStringUtil) {
        this.sentTime = byteStringUtil.sentTime;
        this.gotConfirm = byteStringUtil.gotConfirm;
        this.complete = byteStringUtil.complete;
        this.responded = byteStringUtil.responded;
        this.forceComplete = byteStringUtil.forceComplete;
        this.cancelled = byteStringUtil.cancelled;
        this.lineCount = byteStringUtil.lineCount;
        this.lines = Arrays.copyOf(byteStringUtil.lines, byteStringUtil.lines.length);
        this.lineInfos = Arrays.copyOf(byteStringUtil.lineInfos, byteStringUtil.lineInfos.length);
        this.lastLineTime = byteStringUtil.lastLineTime;
    }
    
    public final boolean hasRetries() {
        return this.retryCount > 0;
    }
    
    /**
     * The result passed in becomes slot 0 of responses, which isReplyOk later reads.
     */
    public ByteStringUtil(final CommandResult commandResult) {
        this.lines = new String[this.maxLines];
        this.lineInfos = new ReplyPacket[this.maxLines];
        this.responses = new CommandResult[this.capacity];
        this.responses[0] = commandResult;
        this.responseCount = 1;
        this.lineCount = 0;
        this.mode = 0;
        this.responseExpected = false;
        this.customTimeout = -1;
        this.retryOverride = -1;
    }
    
    public final void setListener(final AccessSession listener) {
        this.listener = listener;
    }
    
    public final AccessSession getListener() {
        return this.listener;
    }
    
    /**
     * Runs the first send with n = 0, so failure accounting runs afterwards; resends from
     * awaitResponse pass 1 to skip it.
     */
    public void send() throws CBusCommandException {
        this.sendInternal(0);
    }
    
    /**
     * Steps run in order: remember the packet text, resolve the network, take timeout and retry
     * limits from overrides or the network, send, account for failures, then demand a confirm.
     * sneakyThrow rethrows every Throwable unchanged, so a CBusCommandException escapes even
     * though this method does not declare it.
     */
    public void sendInternal(final int n) {
        try {
            this.label = this.packet;
            this.requestTime = System.currentTimeMillis();
            if (this.iconNetwork == null) {
                // With no network attached, ComponentRegistry.find(null) is consulted and its
                // result is accepted only if it is a CBusBaseNetwork; otherwise error 401 is
                // thrown.
                final ManagedObject found = ComponentRegistry.find(null);
                if (found == null || !(found instanceof CBusBaseNetwork)) {
                    throw new CBusCommandException(0, "Network not defined or available", 401, "Network not defined or available");
                }
                this.iconNetwork = (CBusBaseNetwork)found;
            }
            if (this.syncFastWrite && this.iconNetwork != null) {
                this.fastWrite = this.iconNetwork.speedWrite;
            }
            if (this.customTimeout >= 0) {
                this.timeoutMs = this.customTimeout;
            }
            else {
                this.timeoutMs = this.iconNetwork.responseDelay;
            }
            if (this.retryOverride >= 0) {
                this.retryLimit = this.retryOverride;
                this.maxRetries = this.retryOverride;
            }
            else if (this.retryOverride == -1) {
                this.retryLimit = this.iconNetwork.retries;
                this.maxRetries = this.iconNetwork.retries;
            }
            try {
                this.iconNetwork.send(this);
            }
            finally {
                // Placed in finally so failure accounting also runs when the network's send
                // throws; deferTimeout or autoCheck set to false suppress it.
                if (n == 0 && this.autoCheck && !this.deferred) {
                    this.handleFailure();
                }
            }
            // Without fastWrite a missing confirm always throws; with fastWrite it throws only
            // when isReplyOk is true.
            if (((this.fastWrite && this.isReplyOk()) || !this.fastWrite) && this.awaitingConfirm && !this.gotConfirm) {
                throw new CBusCommandException(827, "C-Bus Send Error: Send failed (no confirm)", 408, "Send failed (no confirm)");
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public final void unregister() {
        if (this.iconNetwork != null) {
            this.iconNetwork.removeCommand(this);
        }
    }
    
    /**
     * Only the first matching case acts: a missing response is reported to iconNetwork, a missing
     * confirm (without fastWrite) to parentNetwork, a completed response is recorded as success,
     * and a non-retriable or fire-and-forget command is recorded as success unless skipRetry is
     * set. Other cases record nothing; for example a confirmed retriable command that expects no
     * response.
     */
    private void handleFailure() {
        if (this.timeoutOnNoResponse && this.responseExpected && !this.complete) {
            this.iconNetwork.reportFailure(this.sendIndex, "no response (" + this.label + ")");
        }
        else if (this.awaitingConfirm && !this.gotConfirm && !this.fastWrite) {
            if (this.parentNetwork != null) {
                this.parentNetwork.reportFailure(this.sendIndex, "confirm failed (" + this.label + ")");
            }
        }
        else if (this.checkConfirm && this.responseExpected && this.complete && !this.skipRetry) {
            this.iconNetwork.recordResult(true);
        }
        else if (!this.retriable || (!this.responseExpected && !this.awaitingConfirm)) {
            this.iconNetwork.recordResult(!this.skipRetry);
        }
    }
    
    public final String getPacket() {
        return this.packet;
    }
    
    public final void setPacket(final String packet) {
        this.packet = packet;
    }
    
    public final boolean getResponseExpected() {
        return this.responseExpected;
    }
    
    public final void setResponseExpected(final boolean responseExpected) {
        this.responseExpected = responseExpected;
    }
    
    public final void setTimeout(final int customTimeout) {
        this.customTimeout = customTimeout;
    }
    
    private boolean isWaitingForReply() {
        return this.waitingForReply;
    }
    
    /**
     * Once this is set, addLine wakes waiters on each partial reply, not only on completion.
     */
    public final void markWaiting(final boolean b) {
        this.waitingForReply = true;
    }
    
    public final void setMode(final int mode) {
        this.mode = mode;
    }
    
    private int getMode() {
        return this.mode;
    }
    
    public final int getLineCount() {
        return this.lineCount;
    }

    /**
     * Accepts a reply line only after every check passes, in order. b selects the confirm-style
     * match over the reply match. A command that expects no response or is already complete still
     * wakes its waiters before refusing. Example with mode 2 and waitingForReply set: the first
     * line gives lineCount 1, sets partialReply and wakes waiters; the second line sets complete
     * and wakes them again.
     */
    public boolean addLine(final ReplyPacket replyPacket, final boolean b) {
        if (!this.responseExpected || this.complete) {
            this.wakeWaiters();
            return false;
        }
        if (!this.gotConfirm && this.awaitingConfirm) {
            return false;
        }
        if (replyPacket.commandText == null) {
            return false;
        }
        final String commandText;
        if ((commandText = replyPacket.commandText).trim().length() == 0) {
            return false;
        }
        // Lines starting with a backslash, a tilde or "05" are never stored as replies.
        if (commandText.startsWith("\\") || commandText.startsWith("~") || commandText.startsWith("05")) {
            return false;
        }
        // Compares object identity, so only lines from the exact network this command was sent on
        // are accepted.
        if (replyPacket.network != this.iconNetwork) {
            return false;
        }
        if (b) {
            if (!this.checkConfirmLine(replyPacket)) {
                return false;
            }
        }
        else if (!this.checkReplyLine(replyPacket)) {
            return false;
        }
        // A full buffer refuses further lines and keeps the ones already stored.
        if (this.lineCount >= this.maxLines) {
            return false;
        }
        this.lines[this.lineCount] = commandText;
        this.lineInfos[this.lineCount] = replyPacket;
        ++this.lineCount;
        this.lastLineTime = System.currentTimeMillis();
        if (this.lineCount >= this.mode || this.forceComplete) {
            this.complete = true;
            this.wakeWaiters();
        }
        if (this.waitingForReply && !this.complete) {
            this.partialReply = true;
            this.wakeWaiters();
        }
        return true;
    }
    
    /**
     * Subclasses receive the line's command text and decide whether it belongs to this command.
     */
    public abstract boolean matchesConfirm(final String p0);
    
    public abstract boolean matchesReply(final String p0);
    
    boolean checkConfirmLine(final ReplyPacket replyPacket) {
        return this.matchesConfirm(replyPacket.commandText);
    }
    
    boolean checkReplyLine(final ReplyPacket replyPacket) {
        return this.matchesReply(replyPacket.commandText);
    }
    
    public final String[] getLines() {
        return this.lines;
    }
    
    public final ReplyPacket[] getLineInfos() {
        return this.lineInfos;
    }
    
    public final void markSent() {
        this.sentTime = System.currentTimeMillis();
    }
    
    public final void captureThread() {
        this.thread = Thread.currentThread();
    }
    
    public final boolean isComplete() {
        return this.complete;
    }
    
    /**
     * True when the confirm arrived but the reply lines did not complete the command.
     */
    public final boolean isUnitLost() {
        return this.responseExpected && this.gotConfirm && !this.complete;
    }
    
    public final void deferTimeout(final boolean b) {
        this.deferred = true;
    }
    
    /**
     * Each pass waits up to timeoutMs on the monitor. Stops when failures exceed retryLimit, the
     * command completes, or a deferred command gets no partial reply. A partial reply keeps
     * waiting without using a retry. Any other wake, whether a timeout or a notify from
     * wakeWaiters that leaves the command incomplete, counts as a timeout. While retryCount is
     * below maxRetries, it logs a reason chosen by lastTerminator, resends through sendInternal(1)
     * and returns. With maxRetries 2, at most two resends happen. An interrupt ends the wait
     * silently.
     */
    public final void awaitResponse() {
        while (!this.complete && this.retryCount <= this.maxRetries) {
            try {
                this.partialReply = false;
                this.waitFor(this.timeoutMs);
                if (this.failureCount > this.retryLimit) {
                    return;
                }
                if (this.complete) {
                    return;
                }
                if (this.deferred) {
                    if (!this.partialReply) {
                        return;
                    }
                    continue;
                }
                if (this.partialReply) {
                    continue;
                }
                // Without a parent network or its transmitter there is nothing to resend through,
                // so the command is logged as abandoned and left incomplete.
                if (this.parentNetwork == null || this.parentNetwork.transmitter == null) {
                    final ObjectSignature signature = this.parentNetwork == null ? null : this.parentNetwork.signature;
                    SysEvent.log(2, 827, signature, "Command abandoned: " + this.label + this.pktCode + " due to missing network.");
                    return;
                }
                this.parentNetwork.transmitter.resetCompressPrefix();
                if (this.retryCount < this.maxRetries) {
                    ++this.retryCount;
                    this.parentNetwork.statistics.increment("SendRetry");
                    String s;
                    // A hash counts as both a failure and an abort, so isAbortLimitReached can
                    // trip; dollar and percent count only as failures.
                    if (this.lastTerminator == HASH_CHAR) {
                        this.failureCount++;
                        this.abortCount++;
                        s = "command aborted due to hash terminator";
                    }
                    else if (this.lastTerminator == DOLLAR_CHAR) {
                        this.failureCount++;
                        s = "command aborted due to dollar sign terminator";
                    }
                    else if (this.lastTerminator == PERCENT_CHAR) {
                        this.failureCount++;
                        try {
                            SysEvent.log(2, 827, this.parentNetwork.signature, "C-Bus Clock failure.  Enabling gateway clock and waiting one second.");
                            // Sync or sleep errors are swallowed, so the retry still goes ahead
                            // after a clock failure.
                            this.parentNetwork.handleSyncCommand((ClockFixListener)null, -2);
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (InterruptedException ex) {}
                        }
                        catch (CBusNetworkException ex2) {}
                        s = "command aborted due to clock failure";
                    }
                    else {
                        s = "command timed out: " + this.label + this.pktCode + " after " + this.timeoutMs + "ms";
                    }
                    SysEvent.log(9, 759, this.parentNetwork.signature, s + ", beginning retry " + this.retryCount + " of " + this.maxRetries);
                    try {
                        // lets the catch below name CBusCommandException, which sendInternal throws undeclared
                        if (false) {
                            throw (CBusCommandException)null;
                        }
                        // The order matters: restore the packet, let the network prepare, clear
                        // reply state, then resend without running failure accounting again. The
                        // resend waits for the reply (and retries) itself.
                        this.packet = this.label;
                        this.parentNetwork.prepareRetry(this);
                        this.reset();
                        this.sendInternal(1);
                        return;
                    }
                    catch (CBusCommandException ex3) {
                        // A failed resend does not return; the loop waits again, using the retry
                        // counted above.
                        SysEvent.log(2, 827, this.parentNetwork.signature, "C-Bus Send Error: " + ex3);
                        continue;
                    }
                }
                // Reached once retryCount equals maxRetries; the command is left incomplete for
                // the caller to inspect.
                SysEvent.log(9, 759, this.parentNetwork.signature, "command timed out: " + this.label + this.pktCode + " after " + this.timeoutMs + "ms" + ", retry limit of " + this.maxRetries + " reached");
                return;
            }
            catch (InterruptedException ex4) {
                return;
            }
        }
    }
    
    public final void attach(final AccessSession listener, final CBusBaseNetwork iconNetwork) {
        this.listener = listener;
        this.iconNetwork = iconNetwork;
    }
    
    public final void setNetwork(final CBusBaseNetwork iconNetwork) {
        this.iconNetwork = iconNetwork;
    }
    
    public final void setParentNetwork(final CBusBaseNetwork parentNetwork) {
        this.parentNetwork = parentNetwork;
    }
    
    public final String getLine(final int n) {
        if (n > this.lineCount) {
            return null;
        }
        return this.lines[n];
    }
    
    public final ReplyPacket getLineInfo(final int n) {
        if (n > this.lineCount) {
            return null;
        }
        return this.lineInfos[n];
    }
    
    /**
     * Base version matches no other command.
     */
    public boolean matchesCommand(final ByteStringUtil byteStringUtil) {
        return false;
    }
    
    public final boolean getAwaitingConfirm() {
        return this.awaitingConfirm;
    }
    
    public final void setAwaitingConfirm(final boolean awaitingConfirm) {
        this.awaitingConfirm = awaitingConfirm;
    }
    
    public final boolean getGotConfirm() {
        return this.gotConfirm;
    }
    
    public final void markConfirmed(final boolean b) {
        this.gotConfirm = true;
    }
    
    public final void markResponded(final boolean b) {
        this.responded = true;
    }
    
    public final boolean getResponded() {
        return this.responded;
    }
    
    /**
     * Loops until markSent has set sentTime and then either a confirm arrives or timeoutMs
     * elapses, waking every half timeout: with 3000 ms it waits in 1500 ms slices. Until the
     * command is sent it never stops waiting. onComplete runs whether or not the confirm came;
     * interrupts are swallowed.
     */
    public final void waitForCompletion() {
        for (long n = this.sentTime; this.sentTime == 0L || (!this.gotConfirm && n - this.sentTime < this.timeoutMs); n = System.currentTimeMillis()) {
            try {
                this.waitFor(this.timeoutMs / 2);
            }
            catch (InterruptedException ex) {}
        }
        this.onComplete();
    }
    
    /**
     * Hook run when a confirm is accepted and when waitForCompletion finishes.
     */
    protected void onComplete() {
    }
    
    final void setPktCode(final char pktCode) {
        this.pktCode = pktCode;
    }
    
    public final char getPktCode() {
        return this.pktCode;
    }
    
    /**
     * array[0] is the packet code and array[1] the terminator; true means this command consumed
     * the confirmation. With pktCode 'g': {'g', '.'} confirms; {'g', '#'} without strictHash only
     * wakes waiters, leaving gotConfirm false; an unrecognised terminator is recorded in
     * lastTerminator but returns false.
     */
    final boolean handleConfirmChars(final char[] array) {
        if (!this.awaitingConfirm && !this.responseExpected) {
            return false;
        }
        if (this.gotConfirm) {
            return false;
        }
        if (this.pktCode == array[0]) {
            this.lastTerminator = array[1];
            if (this.lastTerminator != DOT_CHAR && (!this.strictHash || this.lastTerminator != HASH_CHAR)) {
                if (this.lastTerminator == HASH_CHAR || this.lastTerminator == PERCENT_CHAR || this.lastTerminator == DOLLAR_CHAR) {
                    this.wakeWaiters();
                    return true;
                }
                return false;
            }
            else {
                if (this.fastWrite) {
                    this.parentNetwork.confirmFastWrite(this);
                }
                this.parentNetwork.statistics.increment("SendConfirmed");
                this.gotConfirm = true;
                this.onComplete();
                // A command that expects reply lines keeps its waiters blocked until addLine
                // completes it.
                if (!this.responseExpected) {
                    this.wakeWaiters();
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same tests as handleConfirmChars without changing any state.
     */
    final boolean matchesConfirmChars(final char[] array) {
        if (!this.awaitingConfirm && !this.responseExpected) {
            return false;
        }
        if (this.gotConfirm) {
            return false;
        }
        if (this.pktCode == array[0]) {
            return true;
        }
        return false;
    }
    
    public final boolean equalsPacket(final String s) {
        return this.packet.equalsIgnoreCase(s);
    }
    
    /**
     * Only hash aborts count: with retryLimit 2 this turns true after the second one; a limit of 0
     * trips on the first.
     */
    public final boolean isAbortLimitReached() {
        return this.abortCount > 0 && this.abortCount >= this.retryLimit;
    }
    
    public final boolean getFastWrite() {
        return this.fastWrite;
    }
    
    private void updateFastWrite(final CBusBaseNetwork cBusBaseNetwork) {
        if (cBusBaseNetwork != null) {
            this.fastWrite = cBusBaseNetwork.speedWrite;
        }
    }
    
    /**
     * With retryLimit 2, the first and second calls return true and the third returns false, the
     * same point at which awaitResponse stops waiting.
     */
    public final boolean recordFailure() {
        ++this.failureCount;
        return this.failureCount <= this.retryLimit;
    }
    
    /**
     * Expects a three-character prefix, a byte at characters 3-4 and a byte at 5-6. The unit byte
     * is inserted after the prefix, then the 5-6 byte raised by 9, then the old 3-4 byte, then the
     * rest. Example: "\03AB09CD" with n = 5 becomes "\030512ABCD". A "\05" packet becomes "\03"
     * with 09, dropping its 5-6 byte. Packets under seven characters, or with any other 5-6 value,
     * stay unchanged and return false.
     */
    public final boolean rewriteForUnit(final int n) {
        final String hexByte = toHexByte(n);
        if (this.packet.length() < 7) {
            return false;
        }
        if (this.packet.startsWith("\\05")) {
            this.packet = "\\03" + hexByte + "09" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
        }
        else {
            switch (firstByte(this.packet.substring(5, 7))) {
                case 0: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "09" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                case 9: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "12" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                case 18: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "1B" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                case 27: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "24" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                case 36: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "2D" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                case 45: {
                    this.packet = this.packet.substring(0, 3) + hexByte + "36" + this.packet.substring(3, 5) + this.packet.substring(7, this.packet.length());
                    break;
                }
                default:
                    return false;
            }
        }
        return true;
    }
    
    private static boolean isDisabled() {
        return false;
    }
    
    public final void setRetryOverride(final int retryOverride) {
        this.retryOverride = retryOverride;
    }
    
    public final void disableNoResponseCheck(final boolean b) {
        this.timeoutOnNoResponse = false;
    }
    
    public final boolean getLocal() {
        return this.local;
    }
    
    public final boolean getBroadcast() {
        return this.broadcast;
    }
    
    public final CommandResult getResponse(final int n) {
        if (this.responses != null && n >= 0 && n < this.responses.length) {
            return this.responses[n];
        }
        return null;
    }
    
    public final CommandResult[] getResponses() {
        return this.responses;
    }
    
    private int getResponseCount() {
        return this.responseCount;
    }
    
    public void onSent() {
    }
    
    /**
     * Reads the suspended flag of the first result's response; sendInternal uses it to decide
     * whether a fastWrite command must still have a confirm.
     */
    public final boolean isReplyOk() {
        return this.responses != null && this.responses.length > 0 && this.responses[0] != null && this.responses[0].response != null && this.responses[0].response.suspended;
    }
    
    /**
     * wait must hold the monitor, hence synchronized. It returns on notify, on timeout or
     * spuriously, and a value of 0 waits until notified, as happens when timeoutMs is 0, or is 1
     * in waitForCompletion's half-timeout.
     */
    private synchronized void waitFor(final int n) throws InterruptedException {
        this.wait(n);
    }
    
    /**
     * Wakes every thread blocked in waitFor, both awaitResponse and waitForCompletion callers.
     */
    synchronized void wakeWaiters() {
        this.notifyAll();
    }
    
    public final void wake() {
        this.wakeWaiters();
    }
    
    /**
     * Measures from the last reply line if any, otherwise from the send time, and is never true
     * before sending. With timeoutMs 3000 and sentTime 10000, it turns true at 13000.
     */
    protected final boolean isTimedOut() {
        final long n = System.currentTimeMillis();
        long n2 = 0L;
        if (this.lastLineTime > 0L) {
            n2 = this.lastLineTime;
        }
        else if (this.sentTime > 0L) {
            n2 = this.sentTime;
        }
        final long n3 = n - n2;
        return n2 > 0L && n3 >= this.timeoutMs;
    }
    
    /**
     * Same reference point, but it needs more than four timeouts: over 12000 ms when timeoutMs is
     * 3000.
     */
    protected final boolean isLongTimedOut() {
        final long n = System.currentTimeMillis();
        long n2 = 0L;
        if (this.lastLineTime > 0L) {
            n2 = this.lastLineTime;
        }
        else if (this.sentTime > 0L) {
            n2 = this.sentTime;
        }
        final long n3 = n - n2;
        return n2 > 0L && n3 > this.timeoutMs << 2;
    }
    
    /**
     * Needs more than ten timeouts since the reference point, so over 30000 ms when timeoutMs is
     * 3000.
     */
    protected final boolean isVeryLongTimedOut() {
        final long n = System.currentTimeMillis();
        long n2 = 0L;
        if (this.lastLineTime > 0L) {
            n2 = this.lastLineTime;
        }
        else if (this.sentTime > 0L) {
            n2 = this.sentTime;
        }
        final long n3 = n - n2;
        return n2 > 0L && n3 > this.timeoutMs * 10;
    }
    
    public final String describe() {
        return "cmd->" + this.packet + ":pktcode->" + this.pktCode + ":waitcfm->" + (this.awaitingConfirm ? "yes" : "no") + ":gotcfm->" + (this.gotConfirm ? "yes" : "no") + ":fastwrite->" + (this.fastWrite ? "yes" : "no") + ":waitresp->" + (this.responseExpected ? "yes" : "no") + ":gotresp->" + (this.complete ? "yes" : "no") + ":resplinecount->" + Integer.toString(this.lineCount) + ":reqtime->" + Long.toString(this.requestTime) + ":senttime->" + Long.toString(this.sentTime) + ":resptime->" + Long.toString(this.lastLineTime);
    }
    
    public final ByteStringUtil getParent() {
        return this.parent;
    }
    
    public final void setParent(final ByteStringUtil parent) {
        this.parent = parent;
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler requires no throws
        // clause while the original exception object propagates; the return type only lets callers
        // write throw in front of the call.
        throw (T)thrown;
    }
}
