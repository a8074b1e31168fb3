package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;

/**
 * What a seeker sync found out about one unit address: whether it answered the MMI, and whether a
 * unit was found, is still sought, cannot be reached or is absent.
 */
public class UnitSeekState {
    /**
     * Only FOUND and ABSENT resolve an address. SEEKING and UNREACHABLE leave it open.
     */
    public static final int UNKNOWN = 0;
    public static final int MMI = 1;
    public static final int NON_MMI = 2;
    public static final int SEEKING = 3;
    public static final int FOUND = 4;
    public static final int UNREACHABLE = 5;
    public static final int ABSENT = 6;

    public final NetworkSyncer syncer;
    public final int unitAddress;
    public int state = UNKNOWN;
    /**
     * Only markMmi and markNonMmi change this, so the MMI answer outlives the later states.
     */
    private boolean mmiCapable = false;

    public UnitSeekState(NetworkSyncer syncer, int unitAddress) {
        this.syncer = syncer;
        this.unitAddress = unitAddress;
    }

    public final void markMmi() {
        mmiCapable = true;
        state = MMI;
    }

    public final void markNonMmi() {
        mmiCapable = false;
        state = NON_MMI;
    }

    public final void markSeeking() {
        state = SEEKING;
    }

    public final void markFound() {
        state = FOUND;
    }

    public final void markUnreachable() {
        state = UNREACHABLE;
    }

    public final void markAbsent() {
        state = ABSENT;
    }

    /** A unit that answered the MMI may still be found by seeking again. */
    public final boolean isSeekable() {
        // For example, an MMI unit marked UNREACHABLE stays seekable, while one marked ABSENT does
        // not.
        return mmiCapable && !isResolved();
    }

    public final boolean isResolved() {
        return state == FOUND || state == ABSENT;
    }

    /**
     * Hands a reply that came through a bridge to the network the bridge is attached to.
     */
    public static void forward(BridgeUnit bridge, int unitAddress, ReplyPacket reply) {
        // The reply is dropped when the bridge has no remote network. unitAddress is not used.
        CBusBaseNetwork network = bridge.getRemoteNetwork();
        if (network != null) {
            network.processReply(reply);
        }
    }
}
