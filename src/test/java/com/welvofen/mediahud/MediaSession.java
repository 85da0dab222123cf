/*
 * Builds one media session on a config file and tears it down again. The constructor loads the
 * config once and uses that same object twice: to seed the store's first snapshot and to bootstrap
 * the controller. The controller gets the store, repository, library service and backend, so the
 * state it publishes can be read back from the store. Tests drive the controller and use await to
 * poll the store until the asynchronous work settles. close saves the store's current snapshot as
 * config before shutting the parts down.
 */
package com.welvofen.mediahud;

import static org.junit.jupiter.api.Assertions.fail;

import com.welvofen.mediahud.client.controller.MediaController;
import com.welvofen.mediahud.config.ConfigRepository;
import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.library.MediaLibraryService;
import com.welvofen.mediahud.media.backend.FfmpegMediaBackend;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaSessionStore;

import java.nio.file.Path;
import java.util.function.Predicate;

/// The controller, library, backend and config joined as MediaHudClient joins them, with config in a test folder.
public final class MediaSession implements AutoCloseable {
    public final ConfigRepository configRepository;
    public final MediaLibraryService libraryService = new MediaLibraryService();
    public final FfmpegMediaBackend backend = new FfmpegMediaBackend();
    public final MediaSessionStore store;
    public final MediaController controller;

    public MediaSession(Path configFile) {
        this.configRepository = new ConfigRepository(configFile);
        MediaConfig config = configRepository.load();
        this.store = new MediaSessionStore(MediaSessionSnapshot.initial(config));
        this.controller = new MediaController(store, configRepository, libraryService, backend);
        controller.bootstrap(config);
    }

    /// Waits up to ten seconds for the session to reach a state.
    public MediaSessionSnapshot await(String what, Predicate<MediaSessionSnapshot> condition) {
        // Wall-clock deadline, polled every 20 ms, so a condition that never holds costs the full
        // ten seconds.
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            MediaSessionSnapshot snapshot = store.snapshot();
            if (condition.test(snapshot)) {
                return snapshot;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and leaves the loop early, so an interrupted wait
                // still ends in the timeout failure below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // fail throws an AssertionError; the return only satisfies the method's type. The message
        // reads the store twice, so the status and message may come from different snapshots.
        return fail("Timed out waiting for " + what + "; last status: " + store.snapshot().playbackStatus() + " " + store.snapshot().statusMessage());
    }

    @Override
    public void close() {
        // Saving has to come before configRepository.shutdown(), since the repository is what
        // writes the file.
        configRepository.saveNow(MediaConfig.fromSnapshot(store.snapshot()));
        configRepository.shutdown();
        libraryService.shutdown();
        backend.shutdown();
    }
}
