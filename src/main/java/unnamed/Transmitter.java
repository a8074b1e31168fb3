package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.SysEvent;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

/**
 *  Owns the transmit queue and sends commands down the serial line.
 *
 *  Commands are taken from the queue by a dedicated thread, delayed as
 *  needed between sends, and written to the network's output stream.
 *  In fast PCI mode, sending waits for the transmitter to be enabled
 *  (flow control) before writing.
 *
 *  The Transmitter also manages the Sender cache, if enabled.
 */
public final class Transmitter implements Runnable, Debuggable {
    /**
     *  The transmit thread or null if the transmitter is stopped.
     */
    public Thread thread;

    /**
     *  The transmit data stream for the network.
     */
    private OutputStream output;

    /**
     *  The queue in which we store packets waiting for transmission.
     */
    public CommandQueue queue;

    /**
     *  A second queue in which we store packets waiting for a confirmation.
     */
    public CommandQueue completionQueue;

    /**
     *  Time at which transmission was last disabled.
     */
    Long lastSendTime = 0L;

    /**
     *  Time in ms after which a disabled transmitter is considered stuck.
     */
    static Long stuckTimeoutMs = 10000L;

    /**
     *  The epoch date/time of the last packet transmit.
     */
    private Long lastSendMillis = 0L;

    /**
     *  The next sequence character to use.
     */
    private char nextSeqChar = 'g';

    /**
     * Last sequence char sent.
     */
    public char lastSeqChar;

    /**
     * True to enable data compression.
     */
    private boolean useCompress = true;

    /**
     * True to enable sender cache module.
     */
    boolean useCache = true;

    /**
     * True if Transmitter is enabled for transmit.
     */
    public boolean txEnabled = true;

    /**
     * Milisecond delay between transmissions
     */
    private int delayMs;

    /**
     * The network for which we are handling transmission.
     */
    CBusBaseNetwork network;

    /**
     * The network module handling the cache
     */
    SenderCache commandCache;

    /**
     * Set from the network's comms-debug flag. Tracing also needs the writer picked up in run().
     */
    private boolean traceEnabled = false;
    private PrintWriter traceWriter;

    /**
     *  Prefix of the last command sent, used for compression;
     *  null if there is none.
     */
    public String compressPrefix = null;

    /**
     *  Creates a new Transmitter and starts its thread.
     *  @param n Network associated with the tranmit.
     *  @param o The transmit data stream.
     *  @param t Delay in milliseconds between transmits.
     *  @param c Reference to commandQueue.
     */
    public Transmitter(CBusBaseNetwork n,
        OutputStream o,
        int t,
        CommandQueue c) {
        network = n;
        output = o;
        queue = new CommandQueue();
        delayMs = t;
        completionQueue = c;
        // All settings are read before the thread starts, so run() sees them.
        traceEnabled = network.commsDebug;
        try {
            String s = network.getSetting("cbus.tx-compress", "yes");
            useCompress = s.equalsIgnoreCase("yes");
        } catch (NumberFormatException e) {
            // A bad setting falls back to "yes" and is logged.
            useCompress = true;
            SysEvent.log(3, 935, network.signature,
                "Syntax error: bad cbus.tx-compress value in C-Gate config");
        }
        try {
            String s = network.getSetting("cbus.tx-cache", "yes");
            useCache = s.equalsIgnoreCase("yes");
        } catch (NumberFormatException e) {
            useCache = true;
            SysEvent.log(3, 935, network.signature,
                "Syntax error: bad cbus.tx-cache value in C-Gate config");
        }
        // commandCache stays null when caching is off. Every use of it below checks useCache
        // first.
        if (useCache) {
            commandCache = new SenderCache(network, completionQueue);
        }
        thread = new Thread(this, "CBusSender");
        thread.setPriority(Thread.NORM_PRIORITY + 1);
        thread.start();
    }

    /**
     *  Takes packets from the queue and sends them down the serial
     *  line.
     */
    @Override
    public final void run() {
        txEnabled = true;
        traceWriter = network.commDebugWriter;
        Thread t = Thread.currentThread();
        // stop() clears thread, which ends this loop after the current send.
        while (thread == t) {
            sendNext();
        }
    }

    /**
     *  Grab the head of the queue (if there is one) and dispatch it.
     */
    private void sendNext() {
        ByteStringUtil head;
        // take() may return null; the loop then simply tries again.
        if ((head = queue.take()) != null) {
            if (useCache) {
                // A command the cache handles is not written to the line here.
                if (!commandCache.tryCache(head)) {
                    dispatchCommand(head);
                }
            } else {
                dispatchCommand(head);
            }
        }
    }

    /**
     *  Passes a command on to the sender cache, if it is enabled.
     *
     * @param command this is the command to be triggered.
     */
    public final void cacheCommand(ByteStringUtil command) {
        if (useCache) {
            commandCache.triggerCached(command);
        }
    }

    /**
     *  Send a command to the serial port.
     *  The command is also queued in the completion queue, so that
     *  it can be checked later for confirmation.
     *
     *  The header sent with the command is dependant on the <var>fastPci
     *  </var> status.
     *
     *  @see com.brinono.cgate.cbus.core.CBusBaseNetwork#fastPci
     *
     * @param command this is the command to be sent.
     */
    private void dispatchCommand(ByteStringUtil command) {
        // Commands that expect a response or an unreceived confirmation go into the completion
        // queue before the write. On a failed send they are removed from both queues again.
        if (completionQueue != null) {
            if (!network.fastPci) {
                command.markConfirmed(true);
            }
            if (command.getResponseExpected() ||
                (command.getAwaitingConfirm() && !command.getGotConfirm())) {
                completionQueue.enqueue(command, false);
            }
        }
        if (sendCommand(command, true)) {
            // A fast-write command on a non-fast PCI is answered at once with a reply built from
            // its own packet.
            if (!network.fastPci && command.getFastWrite()) {
                ReplyPacket reply = new ReplyPacket
                    (
                        command.getPacket(),
                        network,
                        command.getResponses()
                    );
                network.processReply(reply);
            }
        } else {
            String logLabel = "";
            if (command.listener != null) {
                logLabel = command.listener.getName() + " ";
            }
            SysEvent.log
                (
                    SysEvent.DEFAULT_LEVEL,
                    735,
                    network.signature,
                    logLabel + "Abandoning command: " +
                    command.getPacket()
                    +
                    (
                        command.getPacket() != command.label
                        ? " (" + command.iconNetwork.name + ": " +
                        command.label + command.getPktCode() + ")"
                        : ""
                    )
                );
            queue.remove(command);
            if (completionQueue != null) {
                completionQueue.remove(command);
            }
        }
    }

    /**
     *  Writes a packet to the serial port, keeping the minimum delay
     *  between transmits.
     *
     * @param command this is the command to be sent.
     * @param checkInterrupt True to abort and return false if interrupted
     * @return true if writeSerial was sent without error. else false.
     */
    private synchronized boolean writeSerial
        (ByteStringUtil command, boolean checkInterrupt) {
        String s = command.getPacket();
        Long now = System.currentTimeMillis(),
                sinceLastSend = now - lastSendMillis;
        // guard against the clock going backwards
        if (sinceLastSend < 0) {
            sinceLastSend = 0L;
        }
        Thread t = Thread.currentThread();
        // Only the transmit thread waits out the rest of delayMs. With delayMs 50 and the last
        // send 20 ms ago, it sleeps 30 ms.
        if (sinceLastSend < delayMs && t == thread) {
            try {
                Thread.sleep(delayMs - sinceLastSend);
            } catch (InterruptedException e) {
            }
        }
        // Called from any other thread with checkInterrupt set, this always returns false, so
        // stop() blocks further writes.
        if (checkInterrupt) {
            if (t != thread) {
                return false;
            }
        }
        try {
            output.write((s + "\r").getBytes());
            if (checkInterrupt) {
                if (t != thread) {
                    return false;
                }
            }
            output.flush();
            now = System.currentTimeMillis();
            if (traceEnabled && traceWriter != null) {
                traceWriter.print("[" + s + "\r]");
                traceWriter.flush();
            }
        } catch (Exception e) {
            // Errors are reported only for the transmit thread or checked callers. Other failures
            // just return false.
            if (checkInterrupt || t == thread) {
                SysEvent.log(
                    4,
                    827,
                    network.signature,
                    "cbus send error: " + e);
                network.setError(827);
                network.handleDisconnect();
            }
            return false;
        }
        String logLabel = "";
        if (command.listener != null) {
            command.listener.touch();
            logLabel = command.listener.getName() + " ";
        }
        SysEvent.log
            (
                SysEvent.DEFAULT_LEVEL,
                735,
                network.signature,
                logLabel + "sent cmd: " + s
                +
                (s != command.label
                    ? " (" + command.iconNetwork.name + ": " +
                    command.label + command.getPktCode() + ")"
                    : "")
            );
        // Updated only after a successful write, so the next delay is measured from here.
        lastSendMillis = System.currentTimeMillis();
        checkCommandContext(command);
        return true;
    }

    /**
     * Sends a command to the serial port.  In fast PCI mode the command
     * gets a sequence character, may be compressed, and waits for flow
     * control; otherwise it is written directly.
     *
     * @param command this is the command to be sent.
     * @param checkInterrupt exit on thread interrupt if true
     * @return true if sendCommand was valid, else false.
     */
    public final synchronized boolean sendCommand
        (ByteStringUtil command, boolean checkInterrupt) {
        // Local commands and non-fast PCIs skip sequencing, compression and flow control.
        if (!network.fastPci || command.getLocal()) {
            command.markConfirmed(true);
            return writeSerial(command, checkInterrupt);
        }
        Thread t = Thread.currentThread();
        String s = command.getPacket();
        char c;
        try {
            if (!waitForFlowControl(t, checkInterrupt, 5, false)) {
                // Each failed path clears the prefix, so the next command goes out in full and
                // sets a new prefix.
                compressPrefix = null;
                return false;
            }
            c = nextSequenceChar();
            command.setPktCode(c);
            // Retries are never compressed, but still update the prefix so later commands compress
            // against them.
            if (useCompress && !command.hasRetries()) {
                s = compressCommand(s);
            } else {
                updateCompressPrefix(s);
            }

            String txPacket = s + c;
            // Bytewise mode waits before every byte until transmit is enabled and no serial input
            // is pending, polling every 10 ms.
            if (network.isBytewiseSend()) {
                byte[] out = (txPacket + "\r").getBytes();
                if (!waitForFlowControl(t, checkInterrupt, 5, false)) {
                    compressPrefix = null;
                    return false;
                }
                for (int i = 0; i < out.length; i++) {
                    if (!waitForFlowControl(t, checkInterrupt, 10, true)) {
                        compressPrefix = null;
                        return false;
                    }
                    if (network.syncFastPci && i == out.length - 1) {
                        lastSeqChar = c;
                        disableTx();
                    }
                    output.write(out[i]);
                    output.flush();
                    Long now = System.currentTimeMillis();
                    if (traceEnabled && traceWriter != null) {
                        traceWriter.print("[" + (char) out[i] + "]");
                        traceWriter.flush();
                    }
                }
            } else {
                if (t != thread && checkInterrupt) {
                    return false;
                }
                // In sync mode, transmit stays off until an echo of this sequence character arrives
                // in handleEcho, or restartIfStuck gives up after stuckTimeoutMs.
                if (network.syncFastPci) {
                    lastSeqChar = c;
                    disableTx();
                }
                output.write((txPacket + "\r").getBytes());
                if (t != thread && checkInterrupt) {
                    return false;
                }
                output.flush();
                if (traceEnabled && traceWriter != null) {
                    traceWriter.print(
                        "[(" + (txEnabled ? "e" : "d") +  ")" + txPacket + "\r]");
                    traceWriter.flush();
                }
            }
            command.markSent();
            network.lastSendTime = System.currentTimeMillis();
            String logLabel = "";
            if (command.listener != null) {
                command.listener.touch();
                logLabel = command.listener.getName() + " ";
            }
            SysEvent.log
                (
                    SysEvent.DEFAULT_LEVEL,
                    735,
                    network.signature,
                    logLabel + "sent cmd (fastpci): " +
                    txPacket
                    +
                    (txPacket != command.label
                        ? " (" + command.iconNetwork.name + ": " +
                        command.label + command.getPktCode() + ")"
                        : "")
                );
            checkCommandContext(command);
        } catch (Exception e) {
            if (t == thread || checkInterrupt) {
                SysEvent.log(
                    4,
                    827,
                    network.signature,
                    "cbus send error (fast pci): " + e);
                network.setError(827);
                network.handleDisconnect();
            }
            return false;
        }
        return true;
    }

    /**
     *  Logs a warning if the command has no command context.
     *
     * @param command this is the command to be checked.
     */
    private void checkCommandContext(ByteStringUtil command) {
        if (command.listener == null) {
            SysEvent.log(SysEvent.DEFAULT_LEVEL,
                735,
                network.signature,
                "WARNING: No command context for command: " +
                command.getPacket()
            );
        }
    }

    /**
     * Enqueue a command.
     *
     * @param command this is the command to be queued.
     */
    public final void enqueueCommand(ByteStringUtil command) {
        queue.enqueue(command, true);
    }

    /**
     *  Generates the next sequence character
     */
    private synchronized char nextSequenceChar() {
        // Cycles through 'g' to 'z', 20 characters, then wraps back to 'g'.
        char c = nextSeqChar;
        if (nextSeqChar == 'z') {
            nextSeqChar =  'g';
            return 'z';
        } else {
            nextSeqChar++;
            return c;
        }
    }

    /**
     * Cancel waiting commands for the same context.
     *
     * @param listener this is the command listener to be checked.
     */
    public final void cancelContext(AccessSession listener) {
        Iterator i = queue.commandsFor(listener).iterator();
        while (i.hasNext()) {
            ByteStringUtil c = (ByteStringUtil) i.next();
            // Clearing autoCheck before removal marks each cancelled command.
            c.autoCheck = false;
            queue.remove(c);
            completionQueue.remove(c);
        }
    }

    /**
     * Cancels a command.
     *
     * @param c this is the command to be cancelled.
     */
    public final synchronized void cancelCommand(ByteStringUtil c) {
        if (c != null) {
            c.autoCheck = false;
            queue.remove(c);
            completionQueue.remove(c);
        }
    }

    public final String describeQueue(String queueName) {
        CommandQueue q;
        // "tx", in any case, picks the transmit queue; any other name picks the completion queue.
        if (queueName.equalsIgnoreCase("tx")) {
            q = queue;
        } else {
            q = completionQueue;
        }
        if (q != null) {
            return q.describe();
        }
        return "[queue not available]";
    }

    /**
     * Reenable the transmitter.
     */
    final void enableTx() {
        txEnabled = true;
    }

    /**
     * Disable the transmitter.
     */
    public final void disableTx() {
        txEnabled = false;
        // Starts the stuck timer used by restartIfStuck.
        lastSendTime = System.currentTimeMillis();
    }

    public final void handleEcho(char[] echo) {
        // Needs at least two characters. Any second character except '.' clears the compression
        // prefix.
        if (echo[1] != '.'){
            compressPrefix = null;
        }
        // Only the echo of the last sequence character sent in sync mode re-enables transmit.
        if (echo[0] == lastSeqChar){
            txEnabled = true;
        }
    }


    /**
     * Check if Transmitter is enabled.
     * @return True if Transmitter is enabled, else false.
     */
    public final boolean isTxEnabled() {
        return txEnabled;
    }


    /**
     * Re-enable the transmitter if it has been disabled for too long.
     */
    final void restartIfStuck() {
        Long now = System.currentTimeMillis(),
                sinceLastSend = now - lastSendTime;
        if (!txEnabled && sinceLastSend > stuckTimeoutMs) {
            txEnabled = true;
            SysEvent.log(2,
                834,
                network.signature,
                "Restarting stuck transmitter");
        }
    }

    /**
     * Stop the Transmitter thread.  Does not close data stream.
     */

    public final void stop() {
        Thread t = thread;
        // Cleared before the interrupt, so a woken sleep already sees that this thread is no
        // longer the transmitter.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     *  Compress repeated cbus commands through pcis.
     *  Determines prefix, and removes any matching packet type prefix
     *  from the starting command.
     *  Changes prefix if necessary for future commands.
     *
     * @param command this is the command to be compressed.
     */
    private String compressCommand (String command) {
        if (command.length() > 7 && command.startsWith("\\")){
            // The prefix length is 7 characters plus 2 per level, from the byte at chars 5-6
            // divided by 9. A byte of 18 gives 2 levels, so 11 characters.
            int prefixTest =
                7 + 2 * (ByteStringUtil.firstByte
                    (command.substring(5,7)) / 9);
            // Matched ignoring case. A null prefix never matches, so the first command after a
            // reset is sent in full.
            if (command.substring(0,prefixTest)
                .equalsIgnoreCase(compressPrefix)) {
                return command.substring(prefixTest);
            } else {
                compressPrefix = command.substring(0,prefixTest);
                return command;
            }
        }
        // Short commands and those without a leading backslash clear the prefix.
        compressPrefix = null;
        return command;
    }

    /**
     *  Determines prefix for future commands.
     *
     * @param command this is the command prefix to be checked.
     */
    private void updateCompressPrefix(String command) {
        // Unlike compressCommand, this leaves the prefix untouched for short or non-backslash
        // commands.
        if (command.length() > 7 && command.startsWith("\\")){
            int prefixTest =
                7 + 2 * (ByteStringUtil.firstByte(
                    command.substring(5,7)
                ) / 9);
            if (!command.substring(0,prefixTest).equalsIgnoreCase
                (compressPrefix)) {
                compressPrefix = command.substring(0,prefixTest);
            }
        }
    }

    /**
     * Clears the compress prefix.
     */

    public final void resetCompressPrefix(){
        compressPrefix = null;
    }

    /**
     * Wait for serial port flow control before continuing, and checks
     * for Transmitter thread state to ensure continued validity.
     *
     * @param currentThread The calling thread.
     * @param checkInterrupt Check for thread interrupt if true.
     * @param waitMs Unit in ms to wait.
     * @param checkNoRx Also wait until no serial input bytes are pending.
     * @return False if the calling thread is no longer the Transmitter thread.
     */

    private boolean waitForFlowControl
        (Thread currentThread, boolean checkInterrupt, int waitMs,
        boolean checkNoRx) {
        Long flowControlStartTime = System.currentTimeMillis(),
                flowControlCheckTime;
        // There is no timeout: it leaves only when the condition clears or, with checkInterrupt
        // set, when the caller is no longer the transmit thread.
        while ((!txEnabled) || (checkNoRx && network.getSerialInputBytes() > 0 )) {
            try {
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
            }
            if (currentThread != thread && checkInterrupt) {
                return false;
                // thread interrupted, must be finished.
            }
            flowControlCheckTime = System.currentTimeMillis();
            // Logs every 10 s of waiting, then restarts the timer, so a long wait logs repeatedly.
            if (flowControlCheckTime - flowControlStartTime > 10000) {
                SysEvent.log
                    (
                        SysEvent.DEFAULT_LEVEL,
                        827,
                        network.signature,
                        "CBusSender waiting for flow control." +
                        "  txEnabled=" + txEnabled +
                        " serialInputBytes=" + network.getSerialInputBytes()
                    );
                flowControlStartTime = System.currentTimeMillis();
            }
        }
        return true;
    }

    /**
     *  Return the sender's debug strings.
     */
    @Override
    public final DebugStrings getDebugStrings() {
        DebugStrings d = new DebugStrings();
        d.add("Sender: ");
        d.addAll(completionQueue.getDebugStrings().indent(1));
        if (useCache) {
            d.addAll(commandCache.getDebugStrings().indent(1));
        } else {
            d.add("Sender Cache: disabled.");
        }
        return d;
    }
}
