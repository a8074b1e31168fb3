package unnamed;

import java.util.Observable;

/**
 * Tells observers of a project's networks about networks added, removed or saved; the holder
 * marks the change itself before notifying.
 */
@SuppressWarnings("deprecation")
public final class NetworkObservable extends Observable {
    private ConfigSource owner;
    private byte kind;

    public NetworkObservable(ConfigSource owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    /**
     * Made public so the holder can mark a change first; notifyObservers sends nothing unless the
     * change is marked.
     */
    @Override
    public final synchronized void setChanged() {
        super.setChanged();
    }
}
