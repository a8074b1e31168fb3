/*
 * Reads the C-Bus serial input on its own thread and dispatches what arrives. The constructor
 * starts that thread, which runs run; run keeps calling readLine. readLine handles control
 * characters, '+' acknowledgements, '=' pairs and confirmation pairs as they arrive, and returns
 * the accumulated text to handleLine. handleLine offers each line to packetQueue before passing it
 * to the network. Confirmations are matched to queued packets by handleConfirm, and resendPending
 * retries pending packets. stop ends the loop by clearing thread, closing the stream and
 * interrupting.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.SysEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public final class NetworkReceiver implements Runnable {

	/**
	 * run loops only while this still refers to the running thread, so stop sets it to null.
	 */
	public Thread thread;
	public InputStream input;
	public CommandQueue packetQueue;
	private AccessSession receiver;
	private CBusBaseNetwork network;
	private int pollDelay = 10;
	private boolean logEnabled = false;
	private PrintWriter logWriter;

	public NetworkReceiver(CBusBaseNetwork n, InputStream i)
	{
		network = n;
		input = i;
		packetQueue = new CommandQueue();
		SysEvent.log(9, 790, network.signature, "rx thread init");
		// The comms-debug setting is read once here, so later changes on the network have no
		// effect on this receiver.
		logEnabled = network.commsDebug;
		if (logEnabled)
			logWriter = network.commDebugWriter;

		// The thread is started last, after every field it reads has been set.
		thread = new Thread(this, "CBusReceiver");
		thread.setPriority(7);
		thread.start();
	}

	private AccessSession getReceiver()
	{
		// Created lazily, on the first '+' acknowledgement.
		if (receiver == null) {
			receiver = new AccessSession("Network "
			+ network.name + " Receiver");
		}

		return(receiver);
	}

	public final CommandQueue getPacketQueue()
	{
		return(packetQueue);
	}

    /**
     * Receive loop: reads and dispatches lines until stopped.
     */
	@Override
	public final void run()
	{
		Thread me = Thread.currentThread();

		while (thread == me) {
			try {
				String line = readLine(input);
				// A null line means an empty line or an error, and the loop waits pollDelay (10
				// ms) before reading again.
				if (line != null)
					handleLine(line);
				else
					Thread.sleep(pollDelay);
			} catch (InterruptedException ie) {
				// After stop, thread is null, so an interrupt or closed stream ends the loop
				// without reporting an error.
				if(me == thread) {
				SysEvent.log(4, 826, network.signature,
					   "cbus receive exception: " + ie);
				/* notify parent that rx was lost */
				network.setError(826);

				network.handleDisconnect();
				break;
				}
			}
		}
	}

	public final void queuePacket(ByteStringUtil pkt)
	{
		// The packet always leaves packetQueue, but it reaches the transmitter only if one exists
		// with txEnabled set.
		packetQueue.remove(pkt);

		if (network != null && network.transmitter != null && network.transmitter.txEnabled)
			network.transmitter.enqueueCommand(pkt);
	}

	private void handleLine(String line)
	{
		ReplyPacket rpkt = new ReplyPacket(line, network, null);

		if (!packetQueue.dispatchResponse(rpkt)) {
			/* not handled by the packet queue: pass it to the network */
			network.processReply(rpkt);
		}
	}

	/**
	 * Read a line. Packet confirmations, control characters and the
	 * '+' and '=' markers are handled while reading. Returns null for
	 * an empty line or on error.
	 */
	private String readLine(InputStream in)
	{
		boolean equal = false;
		boolean plus = false;
		boolean confirm = false;
		StringBuffer line = new StringBuffer();
		char[] conf = new char[2];

		try {
			for (;;) {
				int i = in.read();
				// At end of stream this sleeps and retries, so readLine returns only on a line
				// end, a completed confirmation, 1024 characters or an exception.
				if(i == -1)
				{
					Thread.sleep(pollDelay);
				}

				if(i == -1)
				{
					continue;
				}

				char c = (char)i;
				if (logEnabled && logWriter != null) {
					logWriter.print(c);
					logWriter.flush();
				}
				// A CR LF pair ends one line and then yields an empty one, which is returned as
				// null.
				if (c == '\n' || c == '\r') break;
				if (Character.isISOControl(c)) {
					network.handleControlChar(c);
				} else if (c == '+') {
					// Alternate '+' characters acknowledge: "++" acknowledges once, and "+++"
					// acknowledges twice. The flags are local, so they reset on each readLine
					// call.
					if (plus) {
						plus = false;
					} else {
						network.handleAcknowledge(getReceiver());
						plus = true;
					}
				} else if (c == '=') {
					// A second '=' in the same call suspends the network for 6000 ms from now.
					if (equal) {
						network.suspended = true;
						network.suspendUntil = System.currentTimeMillis() + 6000;
						equal = false;
					} else {
						equal = true;
					}
				} else if (c >= 'g' && c <= 'z') {
					/* confirmation: packet code followed by a status character */
					conf[0] = c;
					confirm = true;
				} else if (c >= '#' && (c <= 39 || c == '.')) {
					if (confirm) {
						conf[1] = c;
						if (logEnabled && logWriter != null) {
							logWriter.print(c);
							logWriter.print("<cfm>");
							logWriter.flush();
						}
						handleConfirm(conf);
						break;
					}
				} else {
					// A packet code followed by ordinary text is confirmed with '.' status. The
					// partial line is dispatched on its own, and this character starts a new line.
					if (confirm) {
						conf[1] = '.';
						handleConfirm(conf);
						confirm = false;
						if (line.length() > 0) {
							handleLine(line.toString());
							line = new StringBuffer();
						}
					}
					line.append(c);
				}
				// Longer input is split into 1024-character lines.
				if (line.length() < 1024) continue;
				break;
			}
		} catch (IOException ex) {
			// A failed read drops the partial line and interrupts this thread, so run reports
			// the lost connection (unless stop() closed the stream) and ends.
			Thread.currentThread().interrupt();
			return(null);
		} catch (Exception ex) {
			// Any other exception, including an interrupted sleep, drops the partial line.
			return(null);
		}

		if (line.length() == 0) {
			return(null);
		} else {
			return(line.toString());
		}
	}

    private void handleConfirm(char[] conf)
    {
		if (network.syncFastPci)
			network.forwardConfirm(conf);

		SysEvent.log(SysEvent.traceLevel, 765, network.signature,
			   "got packet confirm: " + new String(conf));
		ByteStringUtil pkt = packetQueue.findMatching(conf);

		// A null pkt means no queued packet matched, and nothing is logged.
		if (pkt != null && !pkt.handleConfirmChars(conf)) {
			SysEvent.log(SysEvent.traceLevel, 765, network.signature,
				   "Unexpected failure for packet confirm: " + new String(conf));
		}
	}

	final void resendPending()
	{
		ByteStringUtil pkt;

		if (packetQueue == null) return;
		pkt = packetQueue.nextSendable();

		while (pkt != null) {
			// Each pending packet is reported to its network with '#' status. recordFailure
			// decides whether it is sent again. The "resending" message is logged even when send
			// threw.
			pkt.markResponded(true);
			char[] conf = new char[2];
			conf[0] = pkt.getPktCode();
			conf[1] = '#';
			pkt.parentNetwork.forwardConfirm(conf);

			if (pkt.recordFailure()) {
				try {
					pkt.send();
				} catch (CBusCommandException e) {
					SysEvent.log(2, 827,
						   pkt.parentNetwork.signature,
						   "C-Bus Send Error: " + e);
				}

				SysEvent.log(2, 827,
					   pkt.parentNetwork.signature,
					   "C-Bus Send Error: Command timed out, resending");
			} else {
				SysEvent.log(2, 835,
					   pkt.parentNetwork.signature,
					   "C-Bus Send Error: Command timed out, failed");
			}

			pkt = packetQueue.nextSendable();
		}
	}

	public final void stop()
	{
		// The thread is kept so it can still be interrupted. Closing the stream makes a blocked
		// read fail, which unblocks the loop.
		Thread tmp = thread;
		thread = null;

		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {};

		tmp.interrupt();
	}
}
