/*
 * Carries what a probe found in one file: which streams exist, frame size, duration and audio
 * format.
 */
package com.welvofen.mediahud.media.backend;

import java.nio.file.Path;

public record MediaProbeResult(
        Path path,
        boolean hasAudio,
        boolean hasVideo,
        int width,
        int height,
        long durationMillis,
        int audioChannels,
        int sampleRate
) {
}
