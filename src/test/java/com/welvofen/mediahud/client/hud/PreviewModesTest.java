/*
 * Draws the HUD through Fabric's HUD element registry after HudRenderer registers itself, and
 * checks each preview mode by sampling pixels inside the preview rectangle that HudLayoutFrame
 * computes for the current store snapshot. All tests share one client, store and renderer created
 * once, and each sets its render mode, selection, status and frame through show(). Frames are
 * built in ABGR with left and right halves of different colours, so the preview's left and right
 * quarters tell which colour landed where. Modes whose output appears over several draws are
 * polled until the preview changes, and the audio visualizers are drawn repeatedly so their
 * smoothing settles before brightness is measured.
 */
package com.welvofen.mediahud.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.client.render.ItemIconVisuals;
import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.state.AudioAnalysisSnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaSessionStore;
import com.welvofen.mediahud.state.PlaybackStatus;
import com.welvofen.mediahud.state.RenderMode;
import com.welvofen.mediahud.state.VideoFrameSnapshot;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.IntPredicate;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.class_1041;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/// Each preview mode drawn through HudRenderer as MediaHudClient joins it to the session store.
class PreviewModesTest {
    /**
     * In ABGR the red byte is the lowest, so this is opaque red; BLUE_ABGR puts 0xFF in the blue
     * byte.
     */
    private static final int RED_ABGR = 0xFF0000FF;
    private static final int BLUE_ABGR = 0xFFFF0000;
    /**
     * Built at class load; orElseThrow fails the class if either path is not accepted as media.
     */
    private static final MediaItem VIDEO = MediaItem.fromPath(Path.of("clip.mp4")).orElseThrow();
    private static final MediaItem AUDIO = MediaItem.fromPath(Path.of("tone.wav")).orElseThrow();

    private static class_310 client;
    private static MediaSessionStore store;
    private static HudRenderer renderer;

    @BeforeAll
    static void joinRendererToSession() {
        client = new class_310(new class_1041(854, 480));
        store = new MediaSessionStore(MediaSessionSnapshot.initial(MediaConfig.defaults()));
        renderer = new HudRenderer(store);
        // Registration adds the renderer to the HUD element registry that draw() renders.
        renderer.register();
    }

    @AfterAll
    static void close() {
        renderer.close();
    }

    @Test
    void normalModeDrawsTheFrameAndRemakesItsTextureForANewSize() {
        show(RenderMode.NORMAL, frame(160, 90, RED_ABGR, BLUE_ABGR), PlaybackStatus.PLAYING);
        BufferedImage image = draw();
        // Left quarter red and right quarter blue show the ABGR frame read back as RGB, with the
        // halves not mirrored.
        assertEquals(0xFF0000, quarter(image, 1));
        assertEquals(0x0000FF, quarter(image, 3));
        class_2960 id = class_2960.method_60655("mediahud", "video_preview");
        // The preview texture is registered under mediahud:video_preview while a video frame is
        // drawn.
        Object texture = client.method_1531().method_4619(id);
        assertNotNull(texture);

        show(RenderMode.NORMAL, frame(64, 36, BLUE_ABGR, RED_ABGR), PlaybackStatus.PLAYING);
        image = draw();
        assertEquals(0x0000FF, quarter(image, 1));
        // A 64 by 36 frame after a 160 by 90 one yields a different texture object under the same
        // id.
        assertNotSame(texture, client.method_1531().method_4619(id));

        HudRenderer other = new HudRenderer(store);
        // A second renderer on the same store draws once with the mouse at (-1, -1); closing it
        // removes the texture under the shared id.
        other.renderInteractive(new class_332(client, image), -1, -1, 1.0F);
        other.close();
        assertNull(client.method_1531().method_4619(id));
    }

    @Test
    void mosaicModesRebuildTheFrameFromTheNearestSwatches() {
        show(RenderMode.MOSAIC, frame(160, 90, RED_ABGR, BLUE_ABGR), PlaybackStatus.PLAYING);
        // The mosaic appears after some draws, so the left quarter is polled until it is no longer
        // the raw frame's pure red but still has a red channel above 0x80.
        BufferedImage image = awaitPreview(rgb -> rgb != 0xFF0000 && (rgb >> 16) > 0x80);
        // Each half is replaced by its nearest swatch: red becomes 0xB02E26 and blue 0x1C4FD7.
        assertEquals(0xB02E26, quarter(image, 1));
        assertEquals(0x1C4FD7, quarter(image, 3));

        show(RenderMode.ITEM_MOSAIC, frame(160, 90, RED_ABGR, BLUE_ABGR), PlaybackStatus.PLAYING);
        // Switching to the item mosaic waits for the left quarter to leave the plain mosaic's red
        // swatch.
        image = awaitPreview(rgb -> rgb != 0xB02E26 && (rgb >> 16) > 0x80);
        assertEquals(0xC93A31, quarter(image, 1));
        assertEquals(0x2854C5, quarter(image, 3));

        int gray = 0xFF808080;
        // The right half 0xFF6E8296 in ABGR is 0x96826E in RGB; both it and the gray left half
        // resolve to the swatch 0x8E8E86.
        show(RenderMode.MOSAIC, frame(160, 90, gray, 0xFF6E8296), PlaybackStatus.PLAYING);
        image = awaitPreview(rgb -> rgb == 0x8E8E86);
        assertEquals(0x8E8E86, quarter(image, 3));
    }

    @Test
    void waveformAndDanceFollowTheBars() throws InterruptedException {
        for (RenderMode mode : new RenderMode[] {RenderMode.WAVEFORM, RenderMode.DANCE}) {
            show(mode, VideoFrameSnapshot.empty(), PlaybackStatus.PLAYING);
            // The audio item replaces the video selection made by show(); all 16 bars at 0 give
            // the quiet reading, at 1 the loud one.
            store.update(s -> s.withSelection(AUDIO, AUDIO, "Playing").withAnalysisSnapshot(bars(0.0F)));
            int quiet = settledBrightness();
            store.update(s -> s.withAnalysisSnapshot(bars(1.0F)));
            int loud = settledBrightness();
            // Loud must beat quiet by more than 10 on the 0 to 255 scale of settledBrightness.
            assertTrue(loud > quiet + 10, mode + ": loud " + loud + " quiet " + quiet);
        }
        // Checked after the loop, so in dance mode with loud bars still stored; a waveform
        // resolution of 8 must still draw something.
        store.update(s -> s.withWaveformResolution(8));
        assertNotEquals(0, settledBrightness());
    }

    @Test
    void waveformAndDanceKeepMovingOnTheWallClock() throws InterruptedException {
        for (RenderMode mode : new RenderMode[] {RenderMode.WAVEFORM, RenderMode.DANCE}) {
            // Stopped, with empty analysis, so no playback data drives the motion.
            show(mode, VideoFrameSnapshot.empty(), PlaybackStatus.STOPPED);
            store.update(s -> s.withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            // About 2.4 s of draws, 60 ms apart, come before the first capture.
            for (int frame = 0; frame < 40; frame++) {
                Thread.sleep(60L);
                draw();
            }
            int[] before = previewPixels(draw());
            Thread.sleep(400L);
            // Two captures 400 ms apart must differ somewhere in the preview.
            assertFalse(Arrays.equals(before, previewPixels(draw())), mode + " stood still");
        }
    }

    @Test
    void rastersAverageByAlphaAndFallBackToTheSwatchColour() {
        // src/test/resources/assets/minecraft/textures/item/bone_meal.png: one opaque red pixel beside a transparent green one
        ItemIconVisuals.IconRaster boneMeal = ItemIconVisuals.itemMosaicRaster(0, 1);
        // The raster averages by alpha: the alpha is (255 + 0) / 2 = 0x7F and the colour is the
        // opaque pixel's red alone, with no green from the transparent one.
        assertEquals(0x7F0000FF, boneMeal.pixelsAbgr()[0]);
        assertEquals(0xFF0000, ItemIconVisuals.itemMosaicMatchRgb(0));

        ItemIconVisuals.IconRaster concrete = ItemIconVisuals.mosaicRaster(0, 3);
        int swatch = ItemIconVisuals.MOSAIC_GRAYSCALE_PALETTE[0].rgb();
        // Turns the swatch's RGB into opaque ABGR by swapping the red and blue bytes, e.g.
        // 0x123456 becomes 0xFF563412.
        int abgr = 0xFF000000 | (swatch & 0xFF) << 16 | (swatch & 0xFF00) | (swatch >> 16 & 0xFF);
        assertEquals(3, concrete.size());
        // Each pixel of the size-3 raster must be the swatch colour.
        for (int pixel : concrete.pixelsAbgr()) {
            assertEquals(abgr, pixel);
        }
        assertEquals(swatch, ItemIconVisuals.mosaicMatchRgb(0));
    }

    private static void show(RenderMode mode, VideoFrameSnapshot frame, PlaybackStatus status) {
        store.update(s -> s.withRenderMode(mode)
                .withSelection(VIDEO, VIDEO, "Playing")
                .withPlaybackStatus(status, "Playing")
                .withVideoFrame(frame));
    }

    private static VideoFrameSnapshot frame(int width, int height, int leftAbgr, int rightAbgr) {
        int[] pixels = new int[width * height];
        for (int index = 0; index < pixels.length; index++) {
            // Columns below half the width take the left colour: with width 160, columns 0 to 79
            // are left and 80 to 159 right.
            pixels[index] = index % width < width / 2 ? leftAbgr : rightAbgr;
        }
        // Each frame carries the System.nanoTime() value at the moment it is built.
        return new VideoFrameSnapshot(width, height, pixels, System.nanoTime());
    }

    private static AudioAnalysisSnapshot bars(float level) {
        // Sixteen bars all at the given level, with the same level as the second value.
        return new AudioAnalysisSnapshot(Collections.nCopies(16, level), level);
    }

    private static BufferedImage draw() {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
        // Renders every registered HUD element into a fresh 854 by 480 image with a tick delta of
        // 1.0.
        HudElementRegistryImpl.render(new class_332(client, image), ignoreFreeze -> 1.0F);
        return image;
    }

    private static HudRect preview() {
        // Recomputed from the current snapshot, so it follows changes in mode or layout.
        return HudLayoutFrame.create(store.snapshot(), 854, 480).preview();
    }

    /// The colour at a quarter of the preview's width (1 = left half, 3 = right half), on its middle row.
    private static int quarter(BufferedImage image, int quarter) {
        HudRect preview = preview();
        // The multiply comes before the divide: for a preview 200 wide, quarter 1 reads 50 pixels
        // in and quarter 3 reads 150.
        return image.getRGB(preview.left() + preview.width() * quarter / 4, preview.centerY()) & 0xFFFFFF;
    }

    private static BufferedImage awaitPreview(IntPredicate leftQuarterReady) {
        long deadline = System.currentTimeMillis() + 5_000L;
        BufferedImage image = draw();
        // Polls for at most 5 s; on timeout the last image is returned and the caller's assertions
        // then fail.
        while (!leftQuarterReady.test(quarter(image, 1)) && System.currentTimeMillis() < deadline) {
            Thread.onSpinWait();
            image = draw();
        }
        return image;
    }

    private static int[] previewPixels(BufferedImage image) {
        HudRect preview = preview();
        // The scan stride equals the preview width, so the array holds its rows back to back.
        return image.getRGB(preview.left(), preview.top(), preview.width(), preview.height(), null, 0, preview.width());
    }

    /// Mean brightness of the preview box once the visualizer's smoothing has settled.
    private static int settledBrightness() throws InterruptedException {
        // Twelve draws 60 ms apart let the smoothing settle before measuring.
        BufferedImage image = draw();
        for (int frame = 0; frame < 12; frame++) {
            Thread.sleep(60L);
            image = draw();
        }
        HudRect preview = preview();
        long total = 0L;
        for (int y = preview.top(); y < preview.bottom(); y++) {
            for (int x = preview.left(); x < preview.right(); x++) {
                int rgb = image.getRGB(x, y);
                total += ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
            }
        }
        // The sum of red, green and blue over every pixel, divided by three times the area, gives
        // a mean from 0 to 255.
        return (int) (total / (3L * preview.width() * preview.height()));
    }
}
