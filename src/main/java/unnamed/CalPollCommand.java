package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Asks a unit, again and again, for the state of an operation an extended CAL EXECUTE started,
 * until the unit no longer answers "in progress" (status 1) or the time is up.
 */
public final class CalPollCommand extends CalExtendedCommand {

    /**
     * Defaults are no wait before the first poll, 10 s to finish and 0.5 s between polls.
     */
    private long initialDelay = 0L;
    private long pollTimeout = 10000L;
    private long pollInterval = 500L;
    private int handle;
    private int code;
    private int data;

    /**
     * The operation to poll, as the EXECUTE reply named it: the unit, the operation code and its
     * data.
     */
    public final void setTarget(int handle, int code, int data) {
        this.handle = handle;
        this.code = code;
        this.data = data;
    }

    /**
     * Zero is allowed here, unlike for the timeout and the interval.
     */
    public final void setInitialDelay(long ms) throws CBusCommandException {
        if (ms < 0L) {
            throw new CBusCommandException("Invalid initial delay for CAL POLL command.");
        }
        this.initialDelay = ms;
    }

    public final void setTimeout(long ms) throws CBusCommandException {
        if (ms <= 0L) {
            throw new CBusCommandException("Invalid timeout for CAL POLL command.");
        }
        this.pollTimeout = ms;
    }

    public final void setPollInterval(long ms) throws CBusCommandException {
        if (ms <= 0L) {
            throw new CBusCommandException("Invalid poll interval for CAL POLL command.");
        }
        this.pollInterval = ms;
    }

    /**
     * Polls until the operation is no longer in progress; throws when no answer came in time.
     */
    public final void pollUntilDone() throws CBusCommandException {
        // The deadline adds the initial delay, so the timeout counts from the first poll. A 1000
        // ms delay and a 10000 ms timeout end 11000 ms after the call.
        long end = System.currentTimeMillis() + this.initialDelay + this.pollTimeout;
        sleep(this.initialDelay);
        while (true) {
            // Rebuilt every round because initFields calls reset(), so no reply state from the
            // previous poll carries over.
            initFields(this.handle, 0xE3, 0x82, this.code, this.data);
            this.retryCount = 0;
            send();
            // Group "01" means still in progress. A poll that did not complete is simply repeated
            // until the deadline.
            if (isComplete() && !getGroupHex().equals("01")) {
                return;
            }
            // Never sleeps past the deadline: with a 500 ms interval, it throws once fewer than
            // 500 ms are left.
            if (System.currentTimeMillis() + this.pollInterval > end) {
                throw new CBusCommandException("CAL POLL timed out");
            }
            sleep(this.pollInterval);
        }
    }

    /**
     * An interrupt only cuts the current wait short; the polling loop goes on.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
