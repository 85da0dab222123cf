/*
 * Callbacks handed to MediaBackend.play, each naming the MediaItem it concerns.
 */
package com.welvofen.mediahud.media.backend;

import com.welvofen.mediahud.state.AudioAnalysisSnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.VideoFrameSnapshot;

public interface PlaybackEventListener {
    void onPlaybackStarted(MediaItem item, MediaProbeResult probeResult);

    /**
     * Progress updates carry the current position, the total duration and an audio analysis
     * snapshot together.
     */
    void onPlaybackProgress(MediaItem item, long currentMillis, long durationMillis, AudioAnalysisSnapshot audioSnapshot);

    void onVideoFrame(MediaItem item, VideoFrameSnapshot frame);

    void onPlaybackCompleted(MediaItem item);

    /**
     * Errors pass both a readable message and the underlying throwable.
     */
    void onPlaybackError(MediaItem item, String message, Throwable error);
}
