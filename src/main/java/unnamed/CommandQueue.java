package unnamed;

import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.SysEvent;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * CommandQueue – a singly linked list of commands that are waiting
 * to be sent or are waiting for a confirmation or a response.
 */
public class CommandQueue implements Debuggable {

    /**
     * Head of the singly linked list; null exactly when the queue is empty, and then tail is null
     * too.
     */
    private ByteStringUtil head = null;
    private ByteStringUtil tail = null;
    /**
     * Position where nextSendable resumes its scan, so each call continues after the command it
     * last returned instead of restarting at head.
     */
    private ByteStringUtil cursor = null; // cursor for iterative traversal

    /**
     * Enqueue saves the command at the end of the queue and wakes up
     * any waiting thread. A fast-write command that duplicates a queued
     * fast-write command is not queued.
     */
    public final synchronized void enqueue(ByteStringUtil what, boolean check_for_duplicates) {
        // Only fast-write commands are checked for duplicates; every other command is always
        // appended.
        if (check_for_duplicates && what.getFastWrite()) {
            ByteStringUtil look = head;
            while (look != null) {
                if (look.getFastWrite() && look.equalsPacket(what.packet)) {
                    what.markConfirmed(true);
                    return;
                }
                look = look.next;
            }
        }
        if (tail == null) {
            head = what;
        } else {
            tail.next = what;
        }
        // Clears any stale link so the new tail always ends the list.
        what.next = null;
        tail = what;
        // Wakes every thread blocked in take(), not just one.
        notifyAll();
    }

    /**
     * take takes an object out of the queue, waiting for it if necessary. It may return null.
     */
    public final synchronized ByteStringUtil take() {
        try {
            while (head == null) {
                wait();
            }
        } catch (InterruptedException ie) {
            return null;
        }
        ByteStringUtil v = head;
        head = head.next;
        // Removing the last element must also clear tail, or the next enqueue would link onto a
        // detached node.
        if (head == null) tail = null;
        if (v == null) return null;
        return v;
    }

    /**
     * Removes a command from the list.
     */
    public final synchronized void remove(ByteStringUtil c) {
        if (head == null) return;
        if (cursor == c) cursor = c.next;
        if (head == c) {
            head = c.next;
            c.next = null;
            // Removing the only element empties both ends.
            if (tail == c) tail = null;
            return;
        }
        ByteStringUtil look = head;
        ByteStringUtil prev = head;
        look = look.next;
        while (look != null) {
            if (look == c) {
                prev.next = look.next;
                // Removing the last node makes its predecessor the new tail.
                if (look.next == null) {
                    tail = prev;
                }
                look.next = null;
                break;
            }
            prev = look;
            look = look.next;
        }
    }

    /**
     * Takes commands off the queue until take() returns null.
     */
    private synchronized void drain() {
        ByteStringUtil v;
        while ((v = take()) != null) ;
    }

    /**
     * Response from the response thread
     */
    public final synchronized boolean dispatchResponse(ReplyPacket kr) {
        ByteStringUtil look, kl;
        for (kl = head; kl != null; kl = kl.next) {
            if (kl.addLine(kr, true)) {
                SysEvent.log(SysEvent.responseLevel, 734, kl.iconNetwork.signature, "response: " + kr.commandText + " accepted by command: " + kl.describe());
                kl.iconNetwork.responseAccepted();
                return true;
            }
        }
        // A snapshot list lets the second pass walk newest to oldest over a singly linked list.
        ArrayList aa = new ArrayList();
        for (kl = head; kl != null; kl = kl.next) {
            aa.add(kl);
        }
        // second pass, newest command first, accepting the short form
        for (ListIterator li = aa.listIterator(aa.size()); li.hasPrevious();) {
            if ((look = (ByteStringUtil) li.previous()) != null) {
                if (look.addLine(kr, false)) {
                    SysEvent.log(SysEvent.responseLevel, 734, look.iconNetwork.signature, "response: " + kr.commandText + " accepted as short form by command: " + look.describe());
                    look.iconNetwork.responseAccepted();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether any queued command matches the message.
     */
    private synchronized boolean matchesAny(char msg[]) {
        for (ByteStringUtil kl = head; kl != null; kl = kl.next) {
            if (kl.matchesConfirmChars(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * findMatching locates and returns a command that matches a sent message
     */
    final synchronized ByteStringUtil findMatching(char msg[]) {
        for (ByteStringUtil kl = head; kl != null; kl = kl.next) {
            if (kl.matchesConfirmChars(msg)) return kl;
        }
        return null;
    }

    /**
     * Returns the first live command matching the name that is neither cancelled nor locked,
     * discarding expired commands met on the way.
     */
    final synchronized ByteStringUtil findForCommand(ByteStringUtil command) {
        ByteStringUtil kl = head;
        while (kl != null) {
            // discardExpired returns the following command when it drops kl, so the loop advances
            // only when kl was kept.
            kl = discardExpired(kl);
            if (kl != null) {
                if (kl.matchesCommand(command) && !kl.cancelled && !kl.isComplete()) {
                    return kl;
                }
                kl = kl.next;
            }
        }
        return null;
    }

    /**
     * "Prints" the queue to a string (for debugging).
     */
    public final String describe() {
        String ret = "now=" + Long.toString(System.currentTimeMillis()) + " ";
        ByteStringUtil l = head;
        int i = 1;
        while (l != null) {
            ret += "[" + Integer.toString(i) + ":" +
                    "cmd->" + l.packet + ":" +
                    "pktcode->" + l.pktCode + ":" +
                    "waitcfm->" + (l.getAwaitingConfirm() ? "yes" : "no") + ":" +
                    "gotcfm->" + (l.getGotConfirm() ? "yes" : "no") + ":" +
                    "fastwrite->" + (l.getFastWrite() ? "yes" : "no") + ":" +
                    "waitresp->" + (l.getResponseExpected() ? "yes" : "no") + ":" +
                    "gotresp->" + (l.isComplete() ? "yes" : "no") + ":" +
                    "resplinecount->" + Integer.toString(l.lineCount) + ":" +
                    "reqtime->" + Long.toString(l.requestTime) + ":" +
                    "senttime->" + Long.toString(l.sentTime) + ":" +
                    "resptime->" + Long.toString(l.lastLineTime) +
                    "]";
            i++;
            l = l.next;
        }
        return ret;
    }

    /**
     * Returns the number of items on the queue
     */
    private int size() {
        ByteStringUtil l = head;
        int i = 0;
        while (l != null) {
            i++;
            l = l.next;
        }
        return i;
    }

    /**
     * Returns a command that can be sent, removing it from the queue
     */
    final synchronized ByteStringUtil nextSendable() {
        ByteStringUtil om = head;
        if (cursor != null) {
            om = cursor;
        }
        while (om != null) {
            if (om.isTimedOut() && om.getAwaitingConfirm() && !om.getGotConfirm()) {
                ByteStringUtil v = om;
                om = om.next;
                this.remove(v);
                // Saves the successor so the next call resumes there; when nothing is found the
                // cursor is reset to null so the next scan starts at head.
                cursor = om;
                return v;
            } else {
                // Its return value is ignored here; om.next is read afterwards, and a node that
                // was just dropped has had its next cleared by remove.
                discardExpired(om);
                om = om.next;
            }
        }
        cursor = null;
        return null;
    }

    /**
     * Throws out the command if it has expired. Returns the command that
     * followed it, or the command itself if it was kept.
     */
    private ByteStringUtil discardExpired(ByteStringUtil om) {
        if (om.isTimedOut() && om.getResponseExpected() &&
                (om.isComplete() || om.lineCount > 0)) {
            SysEvent.log(SysEvent.timeoutLevel, SysEvent.timeoutCode, om.iconNetwork.signature, "Old command discarded (time-out): " + om.describe());
            ByteStringUtil tmp = om;
            // The successor is read before remove, because remove clears next.
            om = om.next;
            this.remove(tmp);
        } else if (om.isVeryLongTimedOut()) {
            SysEvent.log(SysEvent.timeoutLevel, SysEvent.timeoutCode, om.iconNetwork.signature, "Old command discarded (extreme time-out): " + om.describe());
            ByteStringUtil tmp = om;
            om = om.next;
            this.remove(tmp);
        }
        return om;
    }

    /**
     * Presents all the ByteStringUtils belonging to a particular session.
     */
    public final synchronized Vector<ByteStringUtil> commandsFor(AccessSession as) {
        Vector<ByteStringUtil> v = new Vector<ByteStringUtil>();
        ByteStringUtil om = head;
        while (om != null) {
            // session must not be null for any queued command, or equals throws here.
            if (om.listener.equals(as)) {
                v.add(om);
            }
            om = om.next;
        }
        return v;
    }

    /**
     * Returns the debug strings of a queue
     */
    @Override
    public final DebugStrings getDebugStrings() {
        DebugStrings ds = new DebugStrings();
        int i = 0;
        ds.add("Queue:");
        ByteStringUtil om = head;
        while (om != null) {
            ds.add("  [" + i + "] " + om.describe());
            i++;
            om = om.next;
        }
        return ds;
    }
}
