/*
 * Runs a background thread that, every sweepTimeout milliseconds, asks the receiver to resend
 * pending commands and re-enables a transmitter whose txEnabled flag has stayed off longer than
 * Transmitter.stuckTimeoutMs since its last send. The constructor starts the thread at once, and
 * stop() ends it.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.SysEvent;

/**
 * Provides a small thread that periodically sweeps the command queue
 * and restarts a transmitter that appears to be stuck.
 */
public final class CommandQueueSweeper implements Runnable {

    public Thread sweeperThread;
    private CBusBaseNetwork network;
    private Transmitter transmitter;
    private NetworkReceiver sweepable;
    private Long sweepTimeout = 2000L;

    public CommandQueueSweeper(CBusBaseNetwork net, Transmitter trans, NetworkReceiver source) {
        this.transmitter = trans;
        this.sweepable = source;
        try {
            // The setting is read as text; a non-numeric value falls back to 2000 ms.
            sweepTimeout = Long.parseLong(net.getSetting("sweep-timeout", "2000"));
        } catch (NumberFormatException nfe) {
            sweepTimeout = 2000L;
        }
        sweeperThread = new Thread(this, "CBusCommandQueueSweeper");
        sweeperThread.start();
    }

    @Override
    public final void run() {
        // The loop runs only while this thread is still the one held in sweeperThread. An
        // interrupt cuts the sleep short and is swallowed, so the field check decides whether to
        // go on.
        while (Thread.currentThread() == sweeperThread) {
            try {
                Thread.sleep(sweepTimeout);
                sweep();
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Shut down the CommandQueueSweeper thread.
     */
    public final void stop() {
        // The field is cleared before the interrupt, so the woken run() loop sees null and exits.
        Thread t = sweeperThread;
        sweeperThread = null;
        t.interrupt();
    }

    private void sweep() {
        if (sweepable != null) {
            // Pending commands are resent before the transmitter check on every sweep.
            sweepable.resendPending();
        }
        if (transmitter != null) {
            Transmitter trans = transmitter;
            long now = System.currentTimeMillis();
            // Re-enables the transmitter once it has been disabled longer than stuckTimeoutMs.
            if (!trans.txEnabled && now - trans.lastSendTime > Transmitter.stuckTimeoutMs) {
                trans.txEnabled = true;
                SysEvent.log(2, 834, trans.network.signature, "Restarting stuck transmitter");
            }
        }
    }
}
