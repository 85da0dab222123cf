/*
 * Runs the game in-process, feeds it commands and mouse events as input lines, and checks the
 * result by sampling pixels of the rendered frame and reading chat. The test waits for library
 * text to be drawn, opens the overlay, plays a line by clicking it and moves the HUD by its
 * header. It then checks that ESC keeps the new place in the config and that /media pos reset puts
 * the HUD back.
 */
package com.welvofen.mediahud.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.GameAwait;
import com.welvofen.mediahud.TestMedia;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// The interaction overlay through the stand-in game: /media ui, then the mouse and ESC on the Media HUD screen.
class OverlayTest {
    /**
     * Colour seen where only the world is drawn; TEXT is the colour of panel text.
     */
    private static final int WORLD = 0x6F8FAF;
    private static final int TEXT = 0xF4E6C7;

    @TempDir
    Path dir;
    private Main game;

    @Test
    void overlayPlaysAClickedLineAndMovesTheHudByItsHeader() throws Exception {
        Path library = Files.createDirectories(dir.resolve("library"));
        TestMedia.wav(library.resolve("a.wav"), 3.0, 0.5);
        TestMedia.wav(library.resolve("b.wav"), 3.0, 0.5);
        List<String> chat = new ArrayList<>();
        game = new Main(dir.resolve("game"), chat::add);
        game.input("/media folder " + library);
        // The library lines count as drawn once any pixel on row 58, from x 678 up to 845, has the
        // text colour.
        GameAwait.until(game, "library lines", () -> rowHas(58, 678, 846, TEXT));

        game.input("/media ui");
        // The overlay is not on screen after the first tick; it shows, with its chat line, only
        // after the second.
        game.tick();
        assertEquals(WORLD, pixel(5, 470));
        game.tick();
        assertEquals("Opened Media HUD interaction overlay", chat.getLast());
        int overlay = pixel(5, 470);
        assertNotEquals(WORLD, overlay);

        game.input("click 700 46");
        // The pixel at (470, 151) turning green is what marks b.wav as playing here.
        game.input("click 700 58");
        GameAwait.until(game, "b.wav playing", () -> isGreen(pixel(470, 151)));
        assertTrue(isGreen(pixel(680, 54)), "the clicked line is highlighted");
        // A right click (button 1) elsewhere; after 200 ms and a tick the green is unchanged.
        game.input("click 522 156 1");
        Thread.sleep(200L);
        game.tick();
        assertTrue(isGreen(pixel(470, 151)), "a right click does nothing");

        // Grabbing at (500, 34) and ending at (300, 200) leaves the corner at (220, 190), so the
        // grab offset is (80, 10) and the corner started at (420, 24); (424, 164) and (224, 330)
        // both sit 4 across and 140 down from the corner, before and after.
        game.input("click 500 34");
        game.input("drag 400 100");
        game.input("drag 300 200");
        game.input("release 300 200");
        game.tick();
        assertEquals(overlay, pixel(424, 164));
        assertNotEquals(overlay, pixel(224, 330));

        game.input("esc");
        game.tick();
        // After ESC the world shows again at the bottom-left, but the HUD stays drawn at its new
        // place.
        assertEquals(WORLD, pixel(5, 470));
        assertNotEquals(WORLD, pixel(224, 330));
        Path config = dir.resolve("game/config/mediahud.json");
        GameAwait.until(game, "the place kept in the config",
                () -> GameAwait.read(config).contains("\"hudX\": 220,") && GameAwait.read(config).contains("\"hudY\": 190,"));

        game.input("/media pos reset");
        game.tick();
        assertEquals("HUD position reset", chat.getLast());
        // Reset puts the HUD back: its new place shows the world again and the old one does not.
        assertEquals(WORLD, pixel(224, 330));
        assertNotEquals(WORLD, pixel(424, 164));
        game.quit();
    }

    private int pixel(int x, int y) {
        // The alpha byte is masked off so values compare as plain RGB.
        return game.frame().getRGB(x, y) & 0xFFFFFF;
    }

    private boolean rowHas(int y, int left, int right, int rgb) {
        // Scans the half-open range from left up to, but not including, right.
        for (int x = left; x < right; x++) {
            if (pixel(x, y) == rgb) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGreen(int rgb) {
        // Green here means the green channel exceeds red by more than 20.
        return ((rgb >> 8) & 0xFF) > ((rgb >> 16) & 0xFF) + 20;
    }
}
