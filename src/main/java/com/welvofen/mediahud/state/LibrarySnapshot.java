/*
 * Immutable view of the media library at one moment: root path, folder tree, flat item list,
 * per-type counts, a scanning flag and a status line.
 */
package com.welvofen.mediahud.state;

import java.nio.file.Path;
import java.util.List;

public record LibrarySnapshot(
        String rootFolderPath,
        LibraryNode rootNode,
        List<MediaItem> allItems,
        int audioCount,
        int videoCount,
        boolean scanning,
        String statusLine
) {
    /**
     * Only allItems is copied here; each LibraryNode copies its own lists.
     */
    public LibrarySnapshot {
        allItems = List.copyOf(allItems);
    }

    /**
     * State before any folder is set: empty root path, a placeholder root node at the current
     * directory and no items.
     */
    public static LibrarySnapshot empty() {
        return new LibrarySnapshot(
                "",
                new LibraryNode("No library", Path.of("."), List.of(), List.of(), 0),
                List.of(),
                0,
                0,
                false,
                "No media folder configured"
        );
    }

    /**
     * State while a scan runs: the root node is named after the folder, or after the whole path
     * when getFileName is null, as for a filesystem root.
     */
    public static LibrarySnapshot scanning(Path rootFolder) {
        return new LibrarySnapshot(
                rootFolder.toString(),
                new LibraryNode(rootFolder.getFileName() == null ? rootFolder.toString() : rootFolder.getFileName().toString(), rootFolder, List.of(), List.of(), 0),
                List.of(),
                0,
                0,
                true,
                "Scanning media library..."
        );
    }
}
