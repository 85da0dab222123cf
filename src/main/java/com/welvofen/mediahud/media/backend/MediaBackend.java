/*
 * Contract for a playback engine: probe reads a file's media properties asynchronously, play
 * starts one item and reports its events to the given listener, and the remaining calls control or
 * end playback.
 */
package com.welvofen.mediahud.media.backend;

import com.welvofen.mediahud.state.MediaItem;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public interface MediaBackend {
    CompletableFuture<MediaProbeResult> probe(Path path);

    void play(MediaItem item, PlaybackEventListener listener);

    boolean pause();

    boolean resume();

    boolean seek(long positionMillis);

    boolean isPlaying();

    boolean isPaused();

    void setVideoPreviewResolution(int maxDimension);

    void setVolumePercent(int volumePercent);

    void stop();

    void shutdown();
}
