/*
 * One folder of the library tree; the constructor stores unmodifiable copies of its child and
 * media lists, rejecting null entries.
 */
package com.welvofen.mediahud.state;

import java.nio.file.Path;
import java.util.List;

public record LibraryNode(
        String name,
        Path path,
        List<LibraryNode> children,
        List<MediaItem> mediaItems,
        int mediaCount
) {
    public LibraryNode {
        children = List.copyOf(children);
        mediaItems = List.copyOf(mediaItems);
    }
}
