/*
 * Starts the game once for the whole class in a temp folder and collects every chat message in
 * CHAT. Because the game is shared, each test first resets visibility, scale, transparency, view
 * mode and theme with commands and then clears CHAT. run queues command lines and ticks once so
 * the result is drawn. The pixel helpers read the drawn frame, ignoring alpha. Widths are measured
 * by scanning a row for colours other than WORLD. The layout and palette tests call HudLayoutFrame
 * and HudThemePalette directly.
 */
package com.welvofen.mediahud.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.state.HudLayout;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaSessionSnapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Loading the mod, the HUD display and its themes through the stand-in game: its dispatcher, its ticks and the frame it draws.
class HudDisplayTest {
    /**
     * Colour of the game frame wherever the HUD draws nothing.
     */
    private static final int WORLD = 0x6F8FAF;
    // Default place: right edge of the 854x480 window less the HUD's 430 pixels, 24 from the top.
    private static final int HUD_LEFT = 420;
    private static final int HUD_TOP = 24;
    /**
     * Row 10 inside the header; BODY_X and BODY_Y point into the body, 4 right of the left edge
     * and 140 below the top.
     */
    private static final int HEADER_ROW = HUD_TOP + 10;
    private static final int BODY_X = HUD_LEFT + 4;
    private static final int BODY_Y = HUD_TOP + 140;

    @TempDir
    static Path gameDir;
    private static Main game;
    private static final List<String> CHAT = new ArrayList<>();

    @BeforeAll
    static void startGame() {
        game = new Main(gameDir, CHAT::add);
    }

    @BeforeEach
    void resetHud() {
        // Resets settings the previous test may have changed, since the game and its HUD state
        // live for the whole class.
        run("/media show", "/media hud scale 100", "/media hud transparency 0", "/media hud mode full", "/media theme classic");
        CHAT.clear();
    }

    @Test
    void loadsTheModAndDrawsTheHudAtTheTopRight() {
        run("/media", "/m");
        assertEquals(List.of("Media HUD ready. Use /media ui for drag mode.", "Media HUD ready. Use /m ui for drag mode."), CHAT);
        run("/media dance");
        // An unknown subcommand fails argument parsing; the HUD itself doesn't answer.
        assertTrue(CHAT.getLast().startsWith("Incorrect argument for command"), CHAT.getLast());

        assertEquals(WORLD, pixel(HUD_LEFT - 2, HEADER_ROW));
        assertNotEquals(WORLD, pixel(HUD_LEFT + 2, HEADER_ROW));
        // Window 248 wide (420 to 668), a 6-pixel gap, then the 176-wide panel from 674, which
        // matches the rectangles in the layout test.
        assertEquals(248, hudWidthAt(HEADER_ROW, HUD_LEFT));
        assertEquals(176, hudWidthAt(HEADER_ROW, HUD_LEFT + 254));
    }

    @Test
    void showHideToggleScaleTransparencyAndCompactMode() {
        run("/media hide");
        assertEquals(WORLD, pixel(BODY_X, BODY_Y));
        run("/media toggle");
        assertNotEquals(WORLD, pixel(BODY_X, BODY_Y));
        assertEquals(List.of("Media HUD hidden", "Media HUD shown"), CHAT);

        // Starts at the first non-WORLD pixel from the left. Scale 200 doubles 248 to 496, and 201
        // is rejected because 200 is the argument's upper bound.
        assertEquals(248, hudWidthAt(HEADER_ROW));
        run("/media hud scale 200");
        assertEquals(496, hudWidthAt(HEADER_ROW));
        run("/media hud scale 201");
        assertTrue(CHAT.getLast().startsWith("Integer must not be more than 200, found 201"), CHAT.getLast());
        run("/media hud scale 100");

        int opaque = pixel(BODY_X, BODY_Y);
        run("/media hud transparency 80");
        // At 80 percent transparency the body pixel must move more than halfway from its opaque
        // colour toward WORLD, measured by channel distance.
        assertTrue(distance(pixel(BODY_X, BODY_Y), WORLD) < distance(opaque, WORLD) / 2);
        run("/media hud transparency 0");

        run("/media hud mode compact");
        assertEquals("HUD mode set to compact", CHAT.getLast());
        assertEquals(100, hudWidthAt(HEADER_ROW));
    }

    @Test
    void themesRepaintTheHudAndCustomColoursSetOneSlot() {
        run("/media theme");
        assertTrue(CHAT.getLast().startsWith("HUD theme classic | available: classic, midnightpurple"), CHAT.getLast());
        // Checks that the header pixel lies within the theme's gradient colours, one channel at a
        // time.
        assertHeaderIn(HudThemePalette.forTheme(HudTheme.CLASSIC));
        run("/media hud theme hacker");
        assertEquals("HUD theme set to hacker", CHAT.getLast());
        assertHeaderIn(HudThemePalette.forTheme(HudTheme.HACKER));

        run("/media theme color main #FF0000");
        assertEquals("Custom main color set to #FF0000", CHAT.getLast());
        // Builds the palette expected after the command: the CUSTOM theme with the main colour
        // 0xFF0000.
        MediaConfig custom = MediaConfig.defaults();
        custom.hudTheme = "CUSTOM";
        custom.customThemeMain = 0xFF0000;
        assertHeaderIn(HudThemePalette.forSnapshot(MediaSessionSnapshot.initial(custom)));
        run("/m theme color");
        assertTrue(CHAT.getLast().contains("| main #FF0000 |"), CHAT.getLast());

        // Five hex digits, non-hex digits and a colour name each give the same message, so the
        // last three lines reduce to one.
        run("/media theme color text #12345", "/media theme color text #GGGGGG", "/media theme color text red");
        assertEquals(List.of("Invalid color. Use #RRGGBB"), CHAT.subList(CHAT.size() - 3, CHAT.size()).stream().distinct().toList());
    }

    @Test
    void layoutFrameInFullAndCompactModeAndClampedToTheScreen() {
        MediaSessionSnapshot full = MediaSessionSnapshot.initial(MediaConfig.defaults());
        // On an 854x480 screen the window is 248x144 from (420, 24). The panel runs from 674 to
        // 850, 4 pixels inside the right edge.
        HudLayoutFrame fullFrame = HudLayoutFrame.create(full, 854, 480);
        assertEquals(new HudRect(420, 24, 668, 168), fullFrame.window());
        assertEquals(new HudRect(674, 24, 850, 168), fullFrame.panel());
        assertTrue(fullFrame.loopButton().width() > 0 && fullFrame.loopButton().left() > fullFrame.nextButton().right());
        assertEquals(10, fullFrame.visiblePanelLines());

        HudLayoutFrame compact = HudLayoutFrame.create(full.withHudViewMode(HudViewMode.COMPACT), 854, 480);
        assertEquals(100, compact.window().width());
        assertEquals(0, compact.shuffleButton().width());
        assertEquals(0, compact.loopButton().width());
        assertTrue(compact.time().height() > 0 && compact.nextButton().right() <= compact.window().right());

        // A false third argument folds the panel: zero width and no lines.
        HudLayoutFrame folded = HudLayoutFrame.create(full.withHudLayout(new HudLayout(-1, -1, false)), 854, 480);
        assertEquals(0, folded.panel().width());
        assertEquals(0, folded.visiblePanelLines());

        // At scale 1.5 the window is 372x216 and the gap plus panel take 9 + 264 more. Placed at
        // (900, 600), the whole HUD is pulled back so it ends at 850 on the right and 476 at the
        // bottom: left = 850 - 264 - 9 - 372 = 205, top = 476 - 216 = 260.
        HudLayoutFrame offScreen = HudLayoutFrame.create(full.withHudLayout(new HudLayout(900, 600, true)).withHudScale(1.5F), 854, 480);
        assertEquals(new HudRect(205, 260, 577, 476), offScreen.window());
        // At scale 2 the HUD is 496 + 12 + 352 = 860 wide, more than the screen, so the window
        // stops at the 4-pixel left margin.
        HudLayoutFrame tooWide = HudLayoutFrame.create(full.withHudScale(2.0F), 854, 480);
        assertEquals(4, tooWide.window().left());
    }

    @Test
    void customPaletteFollowsTheCustomColours() {
        MediaConfig config = MediaConfig.defaults();
        config.hudTheme = "CUSTOM";
        config.customThemeText = 0x00FF00;
        HudThemePalette palette = HudThemePalette.forSnapshot(MediaSessionSnapshot.initial(config));
        // The custom text colour comes out opaque in both text slots. surfaceTop follows the
        // unchanged gradient primary, so it still equals the built-in CUSTOM palette, while
        // textPrimary differs from it. panelHover has alpha 102.
        assertEquals(0xFF00FF00, palette.textPrimary());
        assertEquals(0xFF00FF00, palette.buttonText());
        assertEquals(0xFF000000 | config.customThemeGradientPrimary, palette.surfaceTop());
        assertEquals(HudThemePalette.forTheme(HudTheme.CUSTOM).surfaceTop(), palette.surfaceTop());
        assertNotEquals(HudThemePalette.forTheme(HudTheme.CUSTOM).textPrimary(), palette.textPrimary());
        assertEquals(102, palette.panelHover() >>> 24);
    }

    private static void run(String... lines) {
        // All lines are queued before a single tick, so only the final state is drawn.
        for (String line : lines) {
            game.input(line);
        }
        game.tick();
    }

    private static int pixel(int x, int y) {
        // Drops alpha so the value compares directly with the 24-bit WORLD.
        return game.frame().getRGB(x, y) & 0xFFFFFF;
    }

    private static int hudWidthAt(int y) {
        int x = 0;
        while (pixel(x, y) == WORLD) {
            x++;
        }
        return hudWidthAt(y, x);
    }

    private static int hudWidthAt(int y, int left) {
        int x = left;
        // Stops at the right edge of the frame if the HUD reaches it.
        while (x < Main.WIDTH && pixel(x, y) != WORLD) {
            x++;
        }
        return x - left;
    }

    private static void assertHeaderIn(HudThemePalette palette) {
        int header = pixel(HUD_LEFT + 120, HEADER_ROW);
        // Shifts 0, 8 and 16 pick the blue, green and red bytes.
        for (int shift = 0; shift <= 16; shift += 8) {
            int value = (header >> shift) & 0xFF;
            int top = (palette.headerTop() >> shift) & 0xFF;
            int bottom = (palette.headerBottom() >> shift) & 0xFF;
            assertTrue(value >= Math.min(top, bottom) && value <= Math.max(top, bottom),
                    String.format("header %06X is not between %06X and %06X", header, palette.headerTop() & 0xFFFFFF, palette.headerBottom() & 0xFFFFFF));
        }
    }

    private static int distance(int rgb, int other) {
        int total = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Sum of absolute per-channel differences: for example 0xFF0000 against 0x000000 gives
            // 255.
            total += Math.abs(((rgb >> shift) & 0xFF) - ((other >> shift) & 0xFF));
        }
        return total;
    }
}
