/*
 * Drives HudInteractionController with synthetic mouse events against a MediaSession whose
 * controller, store and HudRenderer are joined as the client joins them, then reads the results
 * back from the store snapshot. Hit areas come from the renderer's current HudLayoutFrame for an
 * 854 by 480 screen, rebuilt on every call, so clicks land where the buttons are now. Tests that
 * need media write a folder of generated WAV files, point the session at it and wait for the scan
 * before clicking. Each test gets a fresh temp directory, session and renderer.
 */
package com.welvofen.mediahud.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.MediaSession;
import com.welvofen.mediahud.TestMedia;
import com.welvofen.mediahud.library.LibraryPanelEntry;
import com.welvofen.mediahud.state.HudLayout;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The rules HudInteractionController applies to the mouse: hit areas, progress ratio, drag offset, scroll bounds.
class HudInteractionRulesTest {
    @TempDir
    Path dir;
    private MediaSession session;
    private HudRenderer renderer;
    private HudInteractionController interaction;

    @BeforeEach
    void joinControllers() {
        // The client object is not kept; it is built before the session and renderer, with the
        // same 854 by 480 size that frame() later asks the renderer to lay out.
        new class_310(new class_1041(854, 480));
        session = new MediaSession(dir.resolve("config/mediahud.json"));
        renderer = new HudRenderer(session.store);
        interaction = new HudInteractionController(session.controller, session.store, renderer);
    }

    @AfterEach
    void close() {
        // The session is closed before the renderer that reads its store.
        session.close();
        renderer.close();
    }

    @Test
    void eachButtonActsInFullLayoutAndCompactKeepsFour() throws Exception {
        library(3, 3.0);
        session.controller.loadPath(dir.resolve("library/t01.wav").toString());
        // The same play button both starts playback and, on the next click, pauses it.
        click(frame().playButton());
        session.await("playing", s -> s.playbackStatus() == PlaybackStatus.PLAYING);
        click(frame().playButton());
        assertEquals(PlaybackStatus.PAUSED, snapshot().playbackStatus());
        // Next moves from t01 to t02 in the three-file library and previous moves back, each
        // awaited by name and status.
        click(frame().nextButton());
        session.await("next item playing", s -> s.currentItem().displayName().equals("t02.wav") && s.playbackStatus() == PlaybackStatus.PLAYING);
        click(frame().prevButton());
        session.await("previous item playing", s -> s.currentItem().displayName().equals("t01.wav") && s.playbackStatus() == PlaybackStatus.PLAYING);
        click(frame().stopButton());
        assertEquals(PlaybackStatus.STOPPED, snapshot().playbackStatus());
        click(frame().shuffleButton());
        assertEquals(PlaybackOrder.SHUFFLE, snapshot().playbackOrder());
        click(frame().loopButton());
        assertTrue(snapshot().loopEnabled());
        // The toggle button collapses the panel; the right click that follows (button 1) is
        // refused, returns false and leaves it collapsed.
        click(frame().toggleButton());
        assertFalse(snapshot().hudLayout().panelExpanded());
        assertFalse(interaction.mouseClicked(frame().toggleButton().centerX(), frame().toggleButton().centerY(), 1));
        assertFalse(snapshot().hudLayout().panelExpanded());

        // In the compact view shuffle and loop get zero width, so no click can reach them, while
        // play and stop still work from their compact places.
        session.controller.setHudViewMode(HudViewMode.COMPACT);
        HudLayoutFrame compact = frame();
        assertEquals(0, compact.shuffleButton().width());
        assertEquals(0, compact.loopButton().width());
        click(compact.playButton());
        session.await("playing from the compact layout", s -> s.playbackStatus() == PlaybackStatus.PLAYING);
        click(compact.stopButton());
        assertEquals(PlaybackStatus.STOPPED, snapshot().playbackStatus());
    }

    @Test
    void progressClickSeeksToTheRatioAtBothEnds() throws Exception {
        // With nothing loaded the duration is unknown, so a click on the progress bar only sets a
        // status message.
        click(frame().progress());
        assertEquals("Cannot seek because the track duration is not known yet", snapshot().statusMessage());

        session.controller.loadPath(TestMedia.wav(dir.resolve("tone.wav"), 4.0, 0.5).toString());
        session.controller.play();
        session.await("playing", s -> s.playbackStatus() == PlaybackStatus.PLAYING && s.durationMillis() == 4000L);
        HudRect progress = frame().progress();
        // The seek follows the click's ratio across the bar, so the left edge gives 0 s.
        interaction.mouseClicked(progress.left(), progress.centerY(), 0);
        assertEquals("Seeked to 0s", snapshot().statusMessage());
        // Clicking 0.01 short of the right edge keeps the point on the bar; the ratio is then just
        // under 1, and the 1 ms delta allows for the part of 4000 ms that falls short.
        interaction.mouseClicked(progress.right() - 0.01, progress.centerY(), 0);
        assertEquals(4000L, snapshot().positionMillis(), 1.0);
    }

    @Test
    void dragMovesTheHudKeepingTheGrabOffsetUntilReleased() {
        HudRect window = frame().window();
        // With no grab in progress a drag is refused.
        assertFalse(interaction.mouseDragged(300, 200, 0));
        // Grabbing 80 across and 10 down from the window's corner starts a move; a drag with
        // button 1 does not continue it.
        assertTrue(interaction.mouseClicked(window.left() + 80, window.top() + 10, 0));
        assertFalse(interaction.mouseDragged(300, 200, 1));
        assertTrue(interaction.mouseDragged(300, 200, 0));
        // The corner follows the cursor minus the grab offset: 300 - 80 = 220 and 200 - 10 = 190,
        // with the panel still expanded.
        assertEquals(new HudLayout(220, 190, true), snapshot().hudLayout());
        // Release ends the grab, so a later drag is refused and the layout stays put.
        assertTrue(interaction.mouseReleased(300, 200, 0));
        assertFalse(interaction.mouseDragged(100, 100, 0));
        assertEquals(new HudLayout(220, 190, true), snapshot().hudLayout());

        // A new grab at the same offset from the moved corner, dragged to (10, 100), asks for a
        // left edge of 10 - 80 = -70; the frame shows it at 4, while the top lands at 100 - 10 =
        // 90.
        assertTrue(interaction.mouseClicked(220 + 80, 190 + 10, 0));
        assertTrue(interaction.mouseDragged(10, 100, 0));
        assertEquals(4, frame().window().left());
        assertEquals(90, frame().window().top());
        assertTrue(snapshot().hudLayout().hasStoredPosition());
    }

    @Test
    void wheelScrollsALongLibraryAndStopsAtBothEnds() throws Exception {
        library(15, 0.1);
        HudRect panel = frame().panel();
        // Scrolling up (a positive amount) at the top of the list is refused.
        assertFalse(interaction.mouseScrolled(panel.centerX(), panel.centerY(), 1.0));
        int steps = 0;
        // Each accepted downward step is counted; the loop ends when the controller refuses at the
        // bottom.
        while (interaction.mouseScrolled(panel.centerX(), panel.centerY(), -1.0)) {
            steps++;
        }
        // The steps equal the lines that do not fit; with one line per step, a first entry of t06
        // means five steps past t01 and ten visible lines.
        assertEquals(15 - frame().visiblePanelLines(), steps);
        LibraryPanelEntry first = renderer.currentPanelEntries(frame()).getFirst();
        // The label is checked by its ending, so text before the file name does not matter.
        assertTrue(first.label().endsWith("t06.wav"), first.label());
        assertTrue(interaction.mouseScrolled(panel.centerX(), panel.centerY(), 1.0));
        // Five pixels left of the panel the wheel is not taken, even though scrolling up is
        // possible there.
        assertFalse(interaction.mouseScrolled(panel.left() - 5, panel.centerY(), 1.0));

        // Once only two entries remain they both fit, so scrolling down is refused.
        session.controller.setRootFolder(library(2, 0.1).toString());
        session.await("the short library", s -> s.librarySnapshot().allItems().size() == 2);
        assertEquals(2, renderer.currentPanelEntries(frame()).size());
        assertFalse(interaction.mouseScrolled(panel.centerX(), panel.centerY(), -1.0));
    }

    private Path library(int files, double seconds) throws Exception {
        // A two-file library goes into "library-short" so it does not reuse the 15-file folder;
        // any other count writes into "library", where the button test loads t01 from.
        Path folder = Files.createDirectories(dir.resolve("library" + (files == 2 ? "-short" : "")));
        for (int index = 1; index <= files; index++) {
            // Names are zero-padded, t01 to t15, matching the names the assertions look for.
            TestMedia.wav(folder.resolve(String.format("t%02d.wav", index)), seconds, 0.5);
        }
        session.controller.setRootFolder(folder.toString());
        // Waits until the scan lists exactly the files written.
        session.await("the library", s -> s.librarySnapshot().allItems().size() == files);
        return folder;
    }

    private void click(HudRect rect) {
        // Button 0, at the rectangle's centre.
        interaction.mouseClicked(rect.centerX(), rect.centerY(), 0);
    }

    private HudLayoutFrame frame() {
        // A new frame per call, built from the current store state.
        return renderer.currentFrame(854, 480);
    }

    private MediaSessionSnapshot snapshot() {
        return session.store.snapshot();
    }
}
