/*
 * One panel row: its text, the media item it opens (null for folder headers and placeholders), and
 * whether it is highlighted.
 */
package com.welvofen.mediahud.library;

import com.welvofen.mediahud.state.MediaItem;

public record LibraryPanelEntry(
        String label,
        MediaItem mediaItem,
        boolean selected
) {
    public LibraryPanelEntry(String label, MediaItem mediaItem) {
        this(label, mediaItem, false);
    }

    public boolean selectable() {
        return mediaItem != null;
    }
}
