/*
 * Holds the current snapshot in an AtomicReference; update swaps in the updater's result
 * atomically via updateAndGet, which may rerun the updater under contention, so it should be
 * side-effect free.
 */
package com.welvofen.mediahud.state;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public final class MediaSessionStore {
    private final AtomicReference<MediaSessionSnapshot> snapshot;

    public MediaSessionStore(MediaSessionSnapshot initialSnapshot) {
        this.snapshot = new AtomicReference<>(initialSnapshot);
    }

    public MediaSessionSnapshot snapshot() {
        return snapshot.get();
    }

    public MediaSessionSnapshot update(UnaryOperator<MediaSessionSnapshot> updater) {
        return snapshot.updateAndGet(updater::apply);
    }
}
