/*
 * Keeps at most one waiting task: each schedule call cancels the previous future and queues the
 * new one under the instance lock, so a burst of calls collapses into its last task.
 */
package com.welvofen.mediahud.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/// Runs only the latest scheduled task, once its delay passes with no newer task, on its own daemon thread.
public final class Debouncer {
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    public Debouncer(String threadName) {
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    public synchronized void schedule(Runnable task, long delayMillis) {
        if (executor.isShutdown()) {
            return;
        }
        if (pending != null) {
            // With false, a task that has already started runs to the end; only a task still
            // waiting is dropped.
            pending.cancel(false);
        }
        pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    public synchronized void shutdown() {
        // shutdownNow drops the waiting task and interrupts a running one; later schedule calls
        // return without effect.
        executor.shutdownNow();
    }
}
