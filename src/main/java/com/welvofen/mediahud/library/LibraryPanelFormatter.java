/*
 * Flattens a LibrarySnapshot tree into indented panel rows, depth-first: a folder header, then
 * that folder's items accepted by the filter, then its child folders. entries builds the full
 * list. The previewEntries overloads return a window of at most maxLines rows, and previewLines
 * keeps only their labels.
 */
package com.welvofen.mediahud.library;

import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.LibraryNode;
import com.welvofen.mediahud.state.LibrarySnapshot;
import com.welvofen.mediahud.state.MediaItem;

import java.util.ArrayList;
import java.util.List;

public final class LibraryPanelFormatter {
    private LibraryPanelFormatter() {
    }

    public static List<LibraryPanelEntry> entries(LibrarySnapshot snapshot, FilterMode filterMode, MediaItem selectedItem) {
        List<LibraryPanelEntry> entries = new ArrayList<>();
        // An empty library yields one unselectable placeholder row. A library whose items are all
        // filtered out gets no placeholder, only folder headers.
        if (snapshot.allItems().isEmpty()) {
            entries.add(new LibraryPanelEntry("No supported media found", null));
            return List.copyOf(entries);
        }

        addNode(entries, snapshot.rootNode(), filterMode, selectedItem, 0);
        return List.copyOf(entries);
    }

    public static List<LibraryPanelEntry> previewEntries(
            LibrarySnapshot snapshot,
            FilterMode filterMode,
            MediaItem selectedItem,
            int scrollOffset,
            int maxLines
    ) {
        List<LibraryPanelEntry> entries = entries(snapshot, filterMode, selectedItem);
        // When everything fits, the full list is returned and scrollOffset is ignored.
        if (entries.size() <= maxLines) {
            return entries;
        }

        // With 10 rows, maxLines 4 and scrollOffset 8, the offset clamps to min(8, 6) = 6 and rows
        // 6 to 9 are returned. A negative offset clamps to 0.
        int clampedOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, entries.size() - maxLines)));
        int endIndex = Math.min(entries.size(), clampedOffset + maxLines);
        return List.copyOf(entries.subList(clampedOffset, endIndex));
    }

    public static List<LibraryPanelEntry> previewEntries(
            LibrarySnapshot snapshot,
            FilterMode filterMode,
            MediaItem selectedItem,
            int maxLines
    ) {
        List<LibraryPanelEntry> entries = entries(snapshot, filterMode, selectedItem);
        // Always starts at the first row. maxLines must not be negative here, since subList
        // rejects a negative end.
        if (entries.size() > maxLines) {
            return List.copyOf(entries.subList(0, maxLines));
        }
        return entries;
    }

    public static List<String> previewLines(
            LibrarySnapshot snapshot,
            FilterMode filterMode,
            MediaItem selectedItem,
            int maxLines
    ) {
        return previewEntries(snapshot, filterMode, selectedItem, maxLines).stream()
                .map(LibraryPanelEntry::label)
                .toList();
    }

    private static void addNode(List<LibraryPanelEntry> entries, LibraryNode node, FilterMode filterMode, MediaItem selectedItem, int depth) {
        // Only a root without child folders gets no header, so a flat library shows just its
        // items. The count comes from mediaCount() and is not reduced by the filter.
        if (depth > 0 || !node.children().isEmpty()) {
            entries.add(new LibraryPanelEntry(indent(depth) + "[D] " + node.name() + " (" + node.mediaCount() + ")", null));
        }

        for (MediaItem item : node.mediaItems()) {
            if (!filterMode.accepts(item.type())) {
                continue;
            }

            // Selection compares paths, so a different MediaItem instance for the same path still
            // matches.
            boolean selected = selectedItem != null && selectedItem.path().equals(item.path());
            entries.add(new LibraryPanelEntry(
                    indent(depth + 1) + (selected ? "> " : "- ") + prefix(item) + item.displayName(),
                    item,
                    selected
            ));
        }

        for (LibraryNode child : node.children()) {
            addNode(entries, child, filterMode, selectedItem, depth + 1);
        }
    }

    private static String prefix(MediaItem item) {
        // The first character of the type's name() followed by a space.
        return item.type().name().charAt(0) + " ";
    }

    private static String indent(int depth) {
        // Two spaces per level, so depth 2 gives four spaces. A negative depth gives none.
        return "  ".repeat(Math.max(0, depth));
    }
}
