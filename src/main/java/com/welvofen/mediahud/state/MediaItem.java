/*
 * One playable file with its display name and type; fromPath yields empty when ExtensionClassifier
 * finds no type, and names the item after its file name, or the whole path for a root.
 */
package com.welvofen.mediahud.state;

import com.welvofen.mediahud.util.ExtensionClassifier;

import java.nio.file.Path;
import java.util.Optional;

public record MediaItem(Path path, String displayName, MediaType type) {
    public static Optional<MediaItem> fromPath(Path path) {
        return ExtensionClassifier.classify(path)
                .map(type -> new MediaItem(path, path.getFileName() == null ? path.toString() : path.getFileName().toString(), type));
    }
}
