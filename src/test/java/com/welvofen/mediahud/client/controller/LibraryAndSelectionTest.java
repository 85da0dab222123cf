/*
 * Checks library scanning, filtering and item selection end to end. Each test gets a fresh session
 * whose config lives in its own temp folder, so no root folder is set at the start. A small tree
 * of empty files under music is the library. Scans run asynchronously, so tests call scanned to
 * wait until the scan has finished and the expected count is reached before acting. panelLines
 * renders the store's current library, filter and selection through LibraryPanelFormatter, giving
 * the tree as plain text lines.
 */
package com.welvofen.mediahud.client.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.MediaSession;
import com.welvofen.mediahud.library.LibraryPanelEntry;
import com.welvofen.mediahud.library.LibraryPanelFormatter;
import com.welvofen.mediahud.library.MediaLibraryService;
import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.LibrarySnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The media library and the choice of media through MediaController and MediaLibraryService, and the rules they rest on.
class LibraryAndSelectionTest {
    @TempDir
    Path dir;
    private Path root;
    private MediaSession session;
    private MediaController controller;

    @BeforeEach
    void start() throws Exception {
        root = Files.createDirectories(dir.resolve("music"));
        // Four of these are media (b.mp3, a.wav, c.ogg, v.mp4); the two .txt files are not. All
        // are empty, so only their names can decide what gets indexed, which is what the counts
        // below expect. docs holds only text.
        for (String file : List.of("b.mp3", "a.wav", "notes.txt", "sub/c.ogg", "sub/deeper/v.mp4", "docs/readme.txt")) {
            Files.createDirectories(root.resolve(file).getParent());
            Files.writeString(root.resolve(file), "");
        }
        // An empty folder, used to check that folders without media drop out of the tree and for
        // the empty-library preview.
        Files.createDirectories(root.resolve("empty"));
        session = new MediaSession(dir.resolve("config/mediahud.json"));
        controller = session.controller;
    }

    @AfterEach
    void stop() {
        session.close();
    }

    @Test
    void folderIsScannedFilteredAndRefreshed() throws Exception {
        // The fresh config has no root folder, so refreshing fails with a message instead of
        // scanning.
        assertEquals("No root media folder configured", controller.refreshLibrary());
        assertEquals("Folder not found: " + dir.resolve("nope"), controller.setRootFolder(dir.resolve("nope").toString()));
        assertEquals("Scanning media folder: " + root, controller.setRootFolder(root.toString()));
        // Three audio items (a.wav, b.mp3, c.ogg) and one video (v.mp4); notes.txt and readme.txt
        // are skipped.
        LibrarySnapshot library = scanned(4);
        assertEquals(3, library.audioCount());
        assertEquals(1, library.videoCount());
        assertEquals("Indexed 4 file(s)", session.store.snapshot().statusMessage());

        controller.setFilterMode(FilterMode.VIDEO);
        // With the VIDEO filter only the folders leading to v.mp4 stay, but their counts still
        // cover all media (music 4, sub 2). Each level indents two spaces; "- V" marks a video
        // item.
        assertEquals(List.of("[D] music (4)", "  [D] sub (2)", "    [D] deeper (1)", "      - V v.mp4"), panelLines());
        controller.setFilterMode(FilterMode.BOTH);

        // Selects b.mp3, then deletes it and adds d.wav. The rescan still finds four items, and
        // the selection must be dropped because its file has gone.
        controller.loadPath(root.resolve("b.mp3").toString());
        Files.delete(root.resolve("b.mp3"));
        Files.writeString(root.resolve("d.wav"), "");
        assertEquals("Refreshing library: " + root, controller.refreshLibrary());
        scanned(4);
        MediaSessionSnapshot refreshed = session.await("the selection cleared", s -> s.selectedItem() == null);
        assertEquals("Selection cleared because the file is no longer in the library", refreshed.statusMessage());
        assertTrue(panelLines().contains("  - A d.wav"));
    }

    @Test
    void loadNextAndPreviousWalkTheFilteredLibraryAndWrap() throws Exception {
        controller.setRootFolder(root.toString());
        scanned(4);
        assertEquals("File not found: " + root.resolve("zz.wav"), controller.loadPath(root.resolve("zz.wav").toString()));
        // A failed load returns a message; an unsupported file also puts the session into ERROR.
        assertEquals("Unsupported media file: notes.txt", controller.loadPath(root.resolve("notes.txt").toString()));
        assertEquals(PlaybackStatus.ERROR, session.store.snapshot().playbackStatus());
        assertEquals("Selected media: a.wav", controller.loadPath(root.resolve("a.wav").toString()));

        assertEquals("Selected b.mp3", controller.next());
        assertEquals("Selected c.ogg", controller.next());
        assertEquals("Selected v.mp4", controller.next());
        assertEquals("Selected a.wav", controller.next());
        assertEquals("Selected v.mp4", controller.previous());
        controller.setFilterMode(FilterMode.AUDIO);
        assertEquals("Selected a.wav", controller.next());
        assertEquals("Selected c.ogg", controller.previous());
        controller.setFilterMode(FilterMode.VIDEO);
        assertEquals("Selected v.mp4", controller.next());
        assertEquals("Selected v.mp4", controller.next());
    }

    @Test
    void shufflePicksAnotherItemAndPreviousWalksBackItsHistory() throws Exception {
        controller.setRootFolder(root.toString());
        scanned(4);
        controller.loadPath(root.resolve("a.wav").toString());
        controller.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        String first = controller.next();
        assertNotEquals("Selected a.wav", first);
        assertEquals("Selected a.wav", controller.previous());
        assertEquals("No earlier shuffled item available", controller.previous());
        assertEquals(first, controller.next());
        assertNotEquals(first, controller.next());
        controller.setPlaybackOrder(PlaybackOrder.SEQUENTIAL);
        assertEquals(PlaybackOrder.SEQUENTIAL, session.store.snapshot().playbackOrder());
    }

    @Test
    void shuffleHistoryKeepsSixtyFourAndDropsForwardEntriesOnANewPick() throws Exception {
        for (int index = 0; index < 70; index++) {
            Files.writeString(root.resolve(String.format("t%02d.wav", index)), "");
        }
        controller.setRootFolder(root.toString());
        scanned(74);
        controller.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        for (int index = 0; index < 70; index++) {
            controller.loadPath(root.resolve(String.format("t%02d.wav", index)).toString());
        }
        int steps = 0;
        while (!controller.previous().equals("No earlier shuffled item available")) {
            steps++;
        }
        assertEquals(63, steps);
        assertEquals("t06.wav", session.store.snapshot().currentItem().displayName());

        // Loading while stepped back at t06 drops t07 to t69 ahead of it; then t10, t11 and t12
        // are appended. Loading t20 while at t11 drops t12, so going back gives t11 and then t10.
        for (String file : List.of("t10.wav", "t11.wav", "t12.wav")) {
            controller.loadPath(root.resolve(file).toString());
        }
        assertEquals("Selected t11.wav", controller.previous());
        controller.loadPath(root.resolve("t20.wav").toString());
        assertEquals("Selected t11.wav", controller.previous());
        assertEquals("Selected t10.wav", controller.previous());
    }

    @Test
    void libraryTreeDropsEmptyFoldersAndThePanelSlicesIt() {
        // scanBlocking scans on the calling thread, with no controller or store involved.
        LibrarySnapshot library = new MediaLibraryService().scanBlocking(root);
        assertEquals(List.of("a.wav", "b.mp3", "c.ogg", "v.mp4"), library.allItems().stream().map(MediaItem::displayName).toList());
        // docs (text only) and empty have no media, so sub is the only child of the root.
        assertEquals(List.of("sub"), library.rootNode().children().stream().map(node -> node.name()).toList());
        assertEquals(4, library.rootNode().mediaCount());

        MediaItem selected = library.allItems().get(1);
        List<LibraryPanelEntry> entries = LibraryPanelFormatter.entries(library, FilterMode.BOTH, selected);
        // b.mp3 is the selected item and is marked ">"; folder lines can't be selected, item lines
        // can.
        assertEquals(List.of("[D] music (4)", "  - A a.wav", "  > A b.mp3", "  [D] sub (2)", "    - A c.ogg", "    [D] deeper (1)", "      - V v.mp4"),
                entries.stream().map(LibraryPanelEntry::label).toList());
        assertTrue(entries.get(2).selected());
        assertTrue(!entries.get(0).selectable() && entries.get(1).selectable());

        // Windows of three entries. With 2 the window is entries 2 to 4. With 99 it is pulled back
        // to the last three entries, 4 to 6.
        assertEquals(entries.subList(2, 5), LibraryPanelFormatter.previewEntries(library, FilterMode.BOTH, selected, 2, 3));
        assertEquals(entries.subList(4, 7), LibraryPanelFormatter.previewEntries(library, FilterMode.BOTH, selected, 99, 3));
        // A library with no media previews as one message line.
        assertEquals(List.of("No supported media found"),
                LibraryPanelFormatter.previewLines(new MediaLibraryService().scanBlocking(root.resolve("empty")), FilterMode.BOTH, null, 5));
    }

    private LibrarySnapshot scanned(int items) {
        // Both checks are needed: during a rescan the old list may already have the expected size
        // before the scan finishes.
        return session.await(items + " library items", s -> !s.librarySnapshot().scanning() && s.librarySnapshot().allItems().size() == items).librarySnapshot();
    }

    private List<String> panelLines() {
        MediaSessionSnapshot snapshot = session.store.snapshot();
        return LibraryPanelFormatter.entries(snapshot.librarySnapshot(), snapshot.filterMode(), snapshot.selectedItem())
                .stream().map(LibraryPanelEntry::label).toList();
    }
}
