package scheduling;

import persistence.EventStore;

/** Clears the client metrics of a store once they are uploaded. */
public final class CleanupTask {
    public final EventStore store;

    public CleanupTask(EventStore store) {
        this.store = store;
    }
}
