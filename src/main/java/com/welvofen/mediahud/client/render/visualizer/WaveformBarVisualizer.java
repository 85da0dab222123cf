/*
 * Draws a square grid of item icons whose brightness and size follow the audio bars and a ripple
 * expanding from the center. The background frame and square are filled first. Each cell then gets
 * a dim base fill and, if its intensity reaches 0.20, a colored glow and a scaled palette icon. A
 * center icon scaled by the peak is drawn last, on top. Bar values and the peak are lifted by
 * boost before use, and with no bars a time-based idle pattern stands in; no state is kept between
 * calls.
 */
package com.welvofen.mediahud.client.render.visualizer;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.client.render.ItemIconVisuals;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackStatus;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class WaveformBarVisualizer implements VisualizerRenderer {
    @Override
    public void render(final class_332 graphics, final HudRect area, final MediaSessionSnapshot snapshot,
            final float partialTick) {
        graphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), alpha(0xCC161722, snapshot.hudOpacity()));
        graphics.method_25294(area.left(), area.top(), area.right(), area.top() + 1, alpha(0xFF7E6948, snapshot.hudOpacity()));
        graphics.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), alpha(0xFF32281C, snapshot.hudOpacity()));

        // The grid square fits the shorter side minus 6 pixels, centered in the area.
        final int squareSize = Math.min(area.width(), area.height()) - 6;
        final int originX = area.left() + (area.width() - squareSize) / 2;
        final int originY = area.top() + (area.height() - squareSize) / 2;
        graphics.method_25294(originX, originY, originX + squareSize, originY + squareSize, alpha(0xAA0E1018, snapshot.hudOpacity()));

        final List<Float> liveBars = snapshot.analysisSnapshot().bars();
        final float energy = average(liveBars, snapshot.playbackStatus() == PlaybackStatus.PLAYING ? 0.30F : 0.10F);
        final float peak = boost(snapshot.analysisSnapshot().peakLevel());
        final long time = System.currentTimeMillis();
        final double timePhase = time / 210.0D;
        final int grid = snapshot.waveformResolution();
        // Cell size stays fractional and each edge is rounded separately, so neighbouring cells
        // share edges without gaps or accumulated drift.
        final float cell = (float) squareSize / grid;

        for (int row = 0; row < grid; row++) {
            for (int col = 0; col < grid; col++) {
                final float normalizedX = ((col + 0.5F) / grid) * 2.0F - 1.0F;
                final float normalizedY = ((row + 0.5F) / grid) * 2.0F - 1.0F;
                // Cell centers map to -1..1 and the larger absolute coordinate gives concentric
                // square rings; e.g. with grid 4, col 0 maps to -0.75.
                final float squareRadius = Math.max(Math.abs(normalizedX), Math.abs(normalizedY));
                final float bar = readBar(liveBars, row, col, grid, time);

                // Ripple stays in 0..1; subtracting the time phase moves the rings outward, one
                // radian every 210 ms.
                final float ripple = 0.5F + (float) (Math.sin(squareRadius * 15.0F - timePhase + bar * 3.2F) * 0.5);
                // e.g. ripple 0.5, bar 0.3 and energy 0.3 give 0.567: the brighter base fill
                // (above 0.42), scale 0.593 and glow inset 2.
                final float intensity = clamp(0.45F * ripple + 0.72F * bar + 0.42F * energy, 0.0F, 1.0F);

                final int cellLeft = Math.round(originX + col * cell);
                final int cellTop = Math.round(originY + row * cell);
                final int cellRight = Math.round(originX + (col + 1) * cell);
                final int cellBottom = Math.round(originY + (row + 1) * cell);

                final int baseFill = intensity > 0.42F ? alpha(0x5526345A, snapshot.hudOpacity())
                        : alpha(0x33161C28, snapshot.hudOpacity());
                graphics.method_25294(cellLeft + 1, cellTop + 1, cellRight - 1, cellBottom - 1, baseFill);

                // Quiet cells keep only the base fill.
                if (intensity < 0.20F) {
                    continue;
                }

                final float scale = 0.40F + intensity * 0.34F;
                // Centers the icon in the cell using the 16-pixel icon size times the scale.
                final float renderX = cellLeft + (cell - (16.0F * scale)) * 0.5F;
                final float renderY = cellTop + (cell - (16.0F * scale)) * 0.5F;
                final int glowColor = alpha(glowColor(row + col, intensity, peak), snapshot.hudOpacity());
                final int glowInset = Math.max(1, Math.round((1.0F - scale) * 6.0F));
                graphics.method_25294(cellLeft + glowInset, cellTop + glowInset, cellRight - glowInset, cellBottom - glowInset, glowColor);

                // Adding the rounded time phase shifts the palette by one entry every 210 ms, so
                // icons march along the diagonals.
                final int paletteIndex = Math.floorMod(row + col + Math.round(timePhase), ItemIconVisuals.WAVE_PALETTE.length);
                final class_1799 itemStack = ItemIconVisuals.WAVE_PALETTE[paletteIndex];
                ItemIconVisuals.renderScaledItem(graphics, itemStack, renderX, renderY, scale);
            }
        }

        // The center icon scales from 0.58 at peak 0 to 0.76 at peak 1 and is offset by half its
        // scaled 16-pixel size to sit on the area center.
        final float coreScale = 0.58F + peak * 0.18F;
        final float coreX = area.centerX() - 8.0F * coreScale;
        final float coreY = area.centerY() - 8.0F * coreScale;
        graphics.method_25294(area.centerX() - 9, area.centerY() - 9, area.centerX() + 9, area.centerY() + 9, alpha(0x335A4730, snapshot.hudOpacity()));
        ItemIconVisuals.renderScaledItem(graphics, ItemIconVisuals.DANCE_TORSO, coreX, coreY, coreScale);
    }

    /**
     * Mean of the boosted bars; with no bars it returns the fallback, 0.30 while playing and 0.10
     * otherwise.
     */
    private float average(final List<Float> values, final float fallback) {
        if (values.isEmpty()) {
            return fallback;
        }
        float total = 0.0F;
        for (final float value : values) {
            total += boost(value);
        }
        return total / values.size();
    }

    // Without live bars, an idle wave pattern is synthesized from time and cell position.
    private float readBar(final List<Float> values, final int row, final int col, final int grid, final long timeMillis) {
        if (values.isEmpty()) {
            final double idlePhase = timeMillis / 240.0D + (row + col) * 0.55F;
            // The idle value swings between 0.18 and 0.34 and is not boosted.
            return 0.18F + (float) Math.sin(idlePhase) * 0.08F + 0.08F;
        }
        // Cells beyond the bar count wrap around; e.g. grid 4 with 10 bars maps row 2, col 3
        // (index 11) to bar 1.
        final int index = Math.floorMod((row * grid) + col, values.size());
        return boost(values.get(index));
    }

    private float boost(final float value) {
        // Clamps to 0..1 and raises to the power 0.55, lifting quiet values: 0.25 becomes about
        // 0.47 while 0 and 1 stay put.
        return (float) Math.pow(clamp(value, 0.0F, 1.0F), 0.55F);
    }

    private int glowColor(final int index, final float intensity, final float peak) {
        // Alpha grows with intensity and peak, capped at 140; e.g. intensity 0.5 and peak 1 give
        // 102. The index modulo 6 picks one of six hues, so colors run in diagonal bands.
        final int alpha = Math.min(140, 26 + Math.round(intensity * 96.0F) + Math.round(peak * 28.0F));
        return switch (Math.floorMod(index, 6)) {
            case 0 -> (alpha << 24) | 0xA74343;
            case 1 -> (alpha << 24) | 0x8B51C4;
            case 2 -> (alpha << 24) | 0x4D67D8;
            case 3 -> (alpha << 24) | 0x4CA2C9;
            case 4 -> (alpha << 24) | 0x56B665;
            default -> (alpha << 24) | 0xD3A243;
        };
    }

    private float clamp(final float value, final float min, final float max) {
        return Math.max(min, Math.min(max, value));
    }

    // A color without an alpha byte is treated as fully opaque before applying the HUD opacity.
    private int alpha(final int color, final float opacity) {
        final int alpha = (color >>> 24) & 0xFF;
        final int effectiveAlpha = alpha == 0 ? 0xFF : alpha;
        final int adjusted = Math.max(0, Math.min(255, Math.round(effectiveAlpha * opacity)));
        return (adjusted << 24) | (color & 0x00FFFFFF);
    }
}
