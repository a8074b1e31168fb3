package com.brinono.cgate.cbus.sync;

import com.brinono.cgate.sys.SysEvent;

import unnamed.NetworkSync;
import unnamed.SyncProgress;

/**
 * Records the end of a network sync run with its result state and reason.
 */
public class NetworkSyncFinishedEvent {
    public final NetworkSync sync;
    public final int state;
    public final int reason;

    public NetworkSyncFinishedEvent(NetworkSync sync) {
        this.sync = sync;
        // State and reason are taken once, when the event is created, so later progress changes do
        // not show.
        SyncProgress progress = sync.getSnapshot().progress;
        this.state = progress.state;
        this.reason = progress.reason;
        // Creating the event writes the log entry.
        SysEvent.log(7, 753, null, "Net Sync: finished with state " + state + " reason " + reason);
    }
}
