/*
 * Starts the game once for the class and checks that leaving a world stops playback. It also
 * checks that settings changed by chat commands are written to the config after a debounced delay
 * and at quit, then read back by a new MediaSession. The first two tests run in @Order order
 * against the shared game and temp directory, and JUnit runs the unnumbered methods after them.
 * Those two need no game and test the rules the saved settings rest on: defaults for a broken,
 * unknown or missing file, and a Debouncer that runs only its latest task.
 */
package com.welvofen.mediahud.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.GameAwait;
import com.welvofen.mediahud.MediaSession;
import com.welvofen.mediahud.TestMedia;
import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.RenderMode;
import com.welvofen.mediahud.util.Debouncer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/// Kept settings and leaving a world through the stand-in game, and the rules the kept settings rest on.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsKeptTest {
    /**
     * Static, so the game, library and config file live across every test of the class.
     */
    @TempDir
    static Path dir;
    private static Path library;
    private static Path configFile;
    private static Main game;
    private static final List<String> CHAT = new ArrayList<>();

    @BeforeAll
    static void startGame() throws Exception {
        library = Files.createDirectories(dir.resolve("library"));
        TestMedia.wav(library.resolve("a.wav"), 3.0, 0.5);
        // a.wav (3 s) is the one played; b.wav (0.2 s) is only loaded as the selected item in the
        // settings test.
        TestMedia.wav(library.resolve("b.wav"), 0.2, 0.5);
        configFile = dir.resolve("game/config/mediahud.json");
        game = new Main(dir.resolve("game"), CHAT::add);
    }

    @Test
    @Order(1)
    void leavingTheWorldStopsPlayback() throws Exception {
        game.input("/media load " + library.resolve("a.wav"));
        game.input("/media play");
        // One open sound line across the mixers means a.wav is playing; disconnect must bring the
        // count back to 0.
        GameAwait.until(game, "an open sound line", () -> openLines() == 1);
        game.input("disconnect");
        GameAwait.until(game, "the sound line closed", () -> openLines() == 0);
        game.input("/media pause");
        // After leaving, the player reports nothing playing instead of pausing.
        assertEquals("Nothing is currently playing", CHAT.getLast());
    }

    @Test
    @Order(2)
    void settingsAreSavedAsTheyChangeAndAtQuitThenReadAtTheNextStart() throws Exception {
        for (String command : List.of("theme color text #00FF00", "theme rosegold", "hud scale 150", "hud transparency 30",
                "hud mode compact", "filter audio", "shuffle on", "loop on", "mode mosaic", "wave resolution 7",
                "video resolution 320", "mosaic resolution 20", "itemmosaic resolution 30", "volume 60",
                "folder " + library, "load " + library.resolve("b.wav"))) {
            game.input("/media " + command);
        }
        // The wait watches for the path of b.wav, loaded last, as the sign that the saved file
        // includes the commands before it.
        GameAwait.until(game, "the debounced save", () -> GameAwait.read(configFile).contains("\"selectedMediaPath\": \"" + library.resolve("b.wav") + "\""));
        // With the file deleted, its return after quit shows that quit writes the settings itself.
        Files.delete(configFile);
        game.quit();
        assertTrue(GameAwait.read(configFile).contains("\"hudTheme\": \"ROSE_GOLD\""));

        try (MediaSession next = new MediaSession(configFile)) {
            MediaSessionSnapshot restored = next.store.snapshot();
            assertEquals("b.wav", restored.selectedItem().displayName());
            assertEquals(HudTheme.ROSE_GOLD, restored.hudTheme());
            assertEquals(0x00FF00, restored.hudCustomThemeColors().text());
            // "hud scale 150" reads back as 1.5, and "hud transparency 30" as an opacity of 1 -
            // 0.30 = 0.7.
            assertEquals(1.5F, restored.hudScale());
            assertEquals(0.7F, restored.hudOpacity(), 0.001F);
            assertEquals(HudViewMode.COMPACT, restored.hudViewMode());
            assertEquals(FilterMode.AUDIO, restored.filterMode());
            assertEquals(PlaybackOrder.SHUFFLE, restored.playbackOrder());
            assertTrue(restored.loopEnabled());
            assertEquals(RenderMode.MOSAIC, restored.renderMode());
            // Resolutions and volume are compared as one list: wave 7, video 320, mosaic 20, item
            // mosaic 30, volume 60.
            assertEquals(List.of(7, 320, 20, 30, 60), List.of(restored.waveformResolution(), restored.videoResolution(),
                    restored.mosaicResolution(), restored.itemMosaicResolution(), restored.volumePercent()));
            assertEquals(library.toString(), restored.rootFolderPath());
            // The saved root folder is scanned again at start and finds both files.
            next.await("the folder rescanned", s -> s.librarySnapshot().allItems().size() == 2);
        }
    }

    @Test
    void brokenOrUnknownSettingsFallBackToTheDefaults() throws Exception {
        // The JSON stops after its first field, so the whole file falls back to defaults and even
        // its hudScale of 1.5 is not kept.
        Path broken = Files.writeString(dir.resolve("broken.json"), "{ \"hudScale\": 1.5, ");
        MediaConfig fallback = new ConfigRepository(broken).load();
        assertEquals(1.0F, fallback.hudScale);
        assertEquals(HudTheme.CLASSIC, fallback.readHudTheme());

        // Each bad value is handled alone: the unknown theme and render mode give CLASSIC and
        // WAVEFORM, and a volume of 900 is held at 200.
        Path unknown = Files.writeString(dir.resolve("unknown.json"), "{ \"hudTheme\": \"neon\", \"renderMode\": \"x\", \"volumePercent\": 900 }");
        MediaSessionSnapshot snapshot = MediaSessionSnapshot.initial(new ConfigRepository(unknown).load());
        assertEquals(HudTheme.CLASSIC, snapshot.hudTheme());
        assertEquals(RenderMode.WAVEFORM, snapshot.renderMode());
        assertEquals(200, snapshot.volumePercent());
        // The file is shown absent first, so the defaults that follow come from the missing-file
        // path.
        assertFalse(Files.exists(dir.resolve("missing.json")));
        assertEquals(MediaConfig.defaults().hudTheme, new ConfigRepository(dir.resolve("missing.json")).load().hudTheme);
    }

    @Test
    void debouncerRunsOnlyTheLatestTask() throws Exception {
        Debouncer debouncer = new Debouncer("test-debouncer");
        List<Integer> ran = new CopyOnWriteArrayList<>();
        // Three tasks are scheduled 20 ms apart, each with a 100 ms delay, so each new schedule
        // lands while the previous one is still pending.
        for (int task = 0; task < 3; task++) {
            // Copied into an effectively final local so the lambda can capture it.
            int number = task;
            debouncer.schedule(() -> ran.add(number), 100L);
            Thread.sleep(20L);
        }
        // About 60 ms in, the last task is due at about 140 ms, so nothing has run yet.
        assertTrue(ran.isEmpty());
        Thread.sleep(300L);
        // After 300 ms more only the last task, number 2, has run, and only once.
        assertEquals(List.of(2), ran);
        debouncer.shutdown();
    }

    private static int openLines() {
        int open = 0;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Counts the source lines open on every mixer in the JVM, not only those the game
            // opened.
            open += AudioSystem.getMixer(info).getSourceLines().length;
        }
        return open;
    }
}
