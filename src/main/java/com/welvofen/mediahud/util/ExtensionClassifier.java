/*
 * Maps a file path to an audio or video media type using the text after the last dot of its file
 * name, compared case-insensitively against fixed extension sets. isSupported only tests whether
 * that mapping succeeds.
 */
package com.welvofen.mediahud.util;

import com.welvofen.mediahud.state.MediaType;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class ExtensionClassifier {
    private static final Set<String> AUDIO_EXTENSIONS = Set.of("mp3", "wav", "ogg");
    private static final Set<String> VIDEO_EXTENSIONS = Set.of("mp4");

    private ExtensionClassifier() {
    }

    public static Optional<MediaType> classify(Path mediaPath) {
        // A path with no name element, such as a filesystem root, becomes an empty name and so
        // yields no type.
        String fileName = mediaPath.getFileName() == null ? "" : mediaPath.getFileName().toString();
        int extensionIndex = fileName.lastIndexOf('.');
        // No dot, or a trailing dot as in "clip.", means no extension. "song.tar.MP3" still
        // classifies by "mp3".
        if (extensionIndex < 0 || extensionIndex == fileName.length() - 1) {
            return Optional.empty();
        }

        String extension = fileName.substring(extensionIndex + 1).toLowerCase(Locale.ROOT);
        if (AUDIO_EXTENSIONS.contains(extension)) {
            return Optional.of(MediaType.AUDIO);
        }
        if (VIDEO_EXTENSIONS.contains(extension)) {
            return Optional.of(MediaType.VIDEO);
        }
        return Optional.empty();
    }

    public static boolean isSupported(Path mediaPath) {
        return classify(mediaPath).isPresent();
    }
}
