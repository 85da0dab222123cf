/*
 * Renders the HUD video panel as a mosaic of item icons. Each source frame is cut into a grid of
 * cells, each cell's average colour is matched to a palette swatch, and that swatch's icon raster
 * is copied into a new frame, which is drawn through a texture surface. The slow analysis runs on
 * one daemon worker thread. render schedules work under a key built from frame id, size, a pixel
 * fingerprint and grid settings, and the worker publishes its result through volatile fields that
 * render reads on later calls. Sequence numbers let a result replace the shown frame only if it is
 * not older, and close stops the worker and releases the texture.
 */
package com.welvofen.mediahud.client.render.video;

import com.welvofen.mediahud.client.hud.HudRect;
import com.welvofen.mediahud.client.render.ItemIconVisuals;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaType;
import com.welvofen.mediahud.state.PlaybackStatus;
import com.welvofen.mediahud.state.VideoFrameSnapshot;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ItemMosaicVideoRenderer implements VideoModeRenderer, AutoCloseable {
    /**
     * A frame whose sampled pixels average a chroma at or below this value counts as
     * grayscale-biased.
     */
    private static final int FRAME_GRAYSCALE_THRESHOLD = 14;
    /**
     * A cell whose average colour has a chroma at or below this value is always matched against
     * the grayscale palette.
     */
    private static final int CELL_GRAYSCALE_THRESHOLD = 10;

    // Single worker with a one-slot queue; older pending analyses are dropped in favour of newer ones.
    private final ThreadPoolExecutor analysisExecutor = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            new AnalysisThreadFactory(),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );
    /**
     * Hands out an id to each scheduled analysis. The first id is 1, which keeps real ids apart
     * from the value 0 that marks no pending request.
     */
    private final AtomicLong analysisSequence = new AtomicLong();
    private final VideoTextureSurface textureSurface = new VideoTextureSurface("item_mosaic_preview");

    /**
     * readyFrame, readyKey and readySequence are written only by the worker and describe the
     * latest published mosaic. The pending fields are set by the render thread when scheduling and
     * cleared by the worker. They are volatile so each thread sees the other's writes.
     */
    private volatile VideoFrameSnapshot readyFrame = VideoFrameSnapshot.empty();
    private volatile AnalysisKey readyKey = AnalysisKey.empty();
    private volatile AnalysisKey pendingKey = AnalysisKey.empty();
    private volatile long pendingSequence = 0L;
    private volatile long readySequence = 0L;

    @Override
    public void render(class_332 graphics, HudRect area, MediaSessionSnapshot snapshot, float partialTick) {
        HudRect contentArea = area.inset(2);
        graphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), 0xAA161310);
        graphics.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 0xFF9B8562);
        graphics.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), 0xFF3D3022);
        graphics.method_25294(area.left(), area.top(), area.left() + 1, area.bottom(), 0xFF9B8562);
        graphics.method_25294(area.right() - 1, area.top(), area.right(), area.bottom(), 0xFF3D3022);
        graphics.method_25294(contentArea.left(), contentArea.top(), contentArea.right(), contentArea.bottom(), 0xCC130F0B);

        VideoFrameSnapshot sourceFrame = snapshot.videoFrameSnapshot();
        if (!sourceFrame.available()) {
            // The label depends on the session state: no item, a video still loading, a video with
            // no frame yet, or a non-video item.
            if (snapshot.currentItem() == null) {
                drawLabel(graphics, contentArea, "No video loaded");
            } else if (snapshot.currentItem().type() == MediaType.VIDEO && snapshot.playbackStatus() == PlaybackStatus.LOADING) {
                drawLabel(graphics, contentArea, "Building item mosaic...");
            } else if (snapshot.currentItem().type() == MediaType.VIDEO) {
                drawLabel(graphics, contentArea, "Waiting for frame...");
            } else {
                drawLabel(graphics, contentArea, "Item mosaic mode");
            }
            return;
        }

        ItemIconVisuals.prepareItemMosaicCaches();
        AnalysisKey requestedKey = AnalysisKey.from(sourceFrame, snapshot.itemMosaicResolution());
        scheduleAnalysisIfNeeded(sourceFrame, requestedKey);

        // readyFrame may come from an earlier source frame or resolution. It stays on screen until
        // a newer result replaces it, so the building label only appears before the first mosaic
        // is finished.
        if (readyFrame.available()) {
            textureSurface.renderFrame(graphics, contentArea, readyFrame);
        } else {
            drawLabel(graphics, contentArea, "Building item mosaic...");
        }

        // The paused badge is drawn over the mosaic in the bottom-left corner of the content area.
        if (snapshot.playbackStatus() == PlaybackStatus.PAUSED) {
            graphics.method_25294(contentArea.left() + 2, contentArea.bottom() - 12, contentArea.left() + 52, contentArea.bottom() - 2, 0xAA101820);
            graphics.method_51439(class_310.method_1551().field_1772, class_2561.method_43470("Paused"), contentArea.left() + 6, contentArea.bottom() - 10, 0xFFE7D7B7, false);
        }
    }

    private void drawLabel(class_332 graphics, HudRect contentArea, String label) {
        class_327 font = class_310.method_1551().field_1772;
        // Centres the text horizontally and shifts it up 4 pixels from the vertical centre.
        graphics.method_27534(font, class_2561.method_43470(label), contentArea.centerX(), contentArea.centerY() - 4, 0xFFF4E6C7);
    }

    private void scheduleAnalysisIfNeeded(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey) {
        // Skips work when the key is already shown or already queued, so repeated render calls for
        // the same frame schedule it only once.
        if (readyKey.matches(requestedKey) || pendingKey.matches(requestedKey)) {
            return;
        }
        long sequence = analysisSequence.incrementAndGet();
        // The pending fields are set before execute. If they were set afterwards, a fast worker
        // could finish first, fail its sequence check, and leave this key marked pending for good.
        pendingKey = requestedKey;
        pendingSequence = sequence;
        // With DiscardOldestPolicy, a full queue drops the older queued task, not this one.
        // Rejection happens once close has shut the executor down, and the request is then
        // dropped.
        try {
            analysisExecutor.execute(() -> analyzeFrame(sourceFrame, requestedKey, sequence));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Runs on the worker thread.
     */
    private void analyzeFrame(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey, long sequence) {
        VideoFrameSnapshot mosaicFrame = composeMosaicFrame(sourceFrame, requestedKey);
        // Publishes only if no newer analysis has already been shown, so a late result for an
        // older frame does not replace a newer mosaic.
        if (sequence >= readySequence) {
            readyFrame = mosaicFrame;
            readyKey = requestedKey;
            readySequence = sequence;
        }
        // Clears the pending marker only if no newer request has replaced it since. A newer
        // pending key stays in place, so render does not queue that key a second time.
        if (pendingSequence == sequence) {
            pendingKey = AnalysisKey.empty();
            pendingSequence = 0L;
        }
    }

    /**
     * Example: a 320x180 source with key rows 18, columns 32 and tilePixels 14 gives a 448x252
     * output. Cell row 0 covers source rows 0 to 9 (yEnd is 180/18 = 10). Integer division spreads
     * any remainder across cells. The output keeps the source frameId.
     */
    private VideoFrameSnapshot composeMosaicFrame(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey) {
        boolean grayscaleBiasedFrame = isMostlyGrayscale(sourceFrame);
        int rows = requestedKey.rows();
        int columns = requestedKey.columns();
        int tilePixels = requestedKey.tilePixels();
        int outputWidth = columns * tilePixels;
        int outputHeight = rows * tilePixels;
        int[] outputPixels = new int[outputWidth * outputHeight];

        for (int row = 0; row < rows; row++) {
            int yStart = row * sourceFrame.height() / rows;
            int yEnd = Math.max(yStart + 1, ((row + 1) * sourceFrame.height()) / rows);
            for (int column = 0; column < columns; column++) {
                int xStart = column * sourceFrame.width() / columns;
                int xEnd = Math.max(xStart + 1, ((column + 1) * sourceFrame.width()) / columns);
                int rgb = averageRgb(sourceFrame, xStart, xEnd, yStart, yEnd);
                int paletteIndex = findClosestPaletteIndex(rgb, grayscaleBiasedFrame);
                ItemIconVisuals.IconRaster raster = ItemIconVisuals.itemMosaicRaster(paletteIndex, tilePixels);
                blitRaster(outputPixels, outputWidth, raster, column * tilePixels, row * tilePixels);
            }
        }

        return new VideoFrameSnapshot(outputWidth, outputHeight, outputPixels, sourceFrame.frameId());
    }

    /**
     * Copies a size-by-size raster row by row, with its top-left corner at (left, top). The raster
     * must fit inside the output width and height, or the array index fails.
     */
    private void blitRaster(int[] outputPixels, int outputWidth, ItemIconVisuals.IconRaster raster, int left, int top) {
        int size = raster.size();
        int[] rasterPixels = raster.pixelsAbgr();
        for (int y = 0; y < size; y++) {
            int outputRowOffset = (top + y) * outputWidth;
            int rasterRowOffset = y * size;
            for (int x = 0; x < size; x++) {
                outputPixels[outputRowOffset + left + x] = rasterPixels[rasterRowOffset + x];
            }
        }
    }

    /**
     * Reads ABGR pixels, where red is the low byte, and returns a packed 0xRRGGBB value with no
     * alpha. The sums are long so large cells cannot overflow. Averages truncate: red values 10
     * and 21 give 31/2 = 15.
     */
    private int averageRgb(VideoFrameSnapshot frameSnapshot, int xStart, int xEnd, int yStart, int yEnd) {
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        long samples = 0L;
        int[] pixels = frameSnapshot.pixelsAbgr();
        for (int y = yStart; y < yEnd; y++) {
            int rowOffset = y * frameSnapshot.width();
            for (int x = xStart; x < xEnd; x++) {
                int abgr = pixels[rowOffset + x];
                red += abgr & 0xFF;
                green += (abgr >>> 8) & 0xFF;
                blue += (abgr >>> 16) & 0xFF;
                samples++;
            }
        }
        // An empty range gives black.
        if (samples == 0L) {
            return 0;
        }
        int averageRed = (int) (red / samples);
        int averageGreen = (int) (green / samples);
        int averageBlue = (int) (blue / samples);
        return (averageRed << 16) | (averageGreen << 8) | averageBlue;
    }

    /**
     * Samples a grid of roughly 24 by 24 pixels. For 320x180, stepX is 13 and stepY is 7, so x
     * takes 25 values and y takes 26, giving 650 samples whose mean chroma is compared to the
     * threshold.
     */
    private boolean isMostlyGrayscale(VideoFrameSnapshot frameSnapshot) {
        int stepX = Math.max(1, frameSnapshot.width() / 24);
        int stepY = Math.max(1, frameSnapshot.height() / 24);
        int[] pixels = frameSnapshot.pixelsAbgr();
        long chromaTotal = 0L;
        int samples = 0;
        for (int y = 0; y < frameSnapshot.height(); y += stepY) {
            int rowOffset = y * frameSnapshot.width();
            for (int x = 0; x < frameSnapshot.width(); x += stepX) {
                int rgb = abgrToRgb(pixels[rowOffset + x]);
                chromaTotal += chroma(rgb);
                samples++;
            }
        }
        return samples > 0 && (chromaTotal / samples) <= FRAME_GRAYSCALE_THRESHOLD;
    }

    /**
     * Returns an absolute index where grayscale swatches come first and colour swatches follow.
     * Grayscale matching compares luminance alone. Colour matching adds weighted squared RGB
     * differences, with green weighted heaviest, to damped luminance and chroma terms. The strict
     * comparison keeps the earliest swatch on ties.
     */
    private int findClosestPaletteIndex(int rgb, boolean grayscaleBiasedFrame) {
        ItemIconVisuals.MosaicSwatch[] palette = shouldUseGrayscalePalette(rgb, grayscaleBiasedFrame)
                ? ItemIconVisuals.ITEM_MOSAIC_GRAYSCALE_PALETTE
                : ItemIconVisuals.ITEM_MOSAIC_PALETTE;
        int bestIndex = 0;
        long bestDistance = Long.MAX_VALUE;
        boolean grayscalePalette = palette == ItemIconVisuals.ITEM_MOSAIC_GRAYSCALE_PALETTE;
        int red = (rgb >>> 16) & 0xFF;
        int green = (rgb >>> 8) & 0xFF;
        int blue = rgb & 0xFF;
        int targetLuminance = luminance(red, green, blue);
        int targetChroma = chroma(rgb);

        for (int index = 0; index < palette.length; index++) {
            // Colour swatches are indexed after the grayscale swatches.
            int absoluteIndex = grayscalePalette
                    ? index
                    : index + ItemIconVisuals.ITEM_MOSAIC_GRAYSCALE_PALETTE.length;
            int paletteRgb = ItemIconVisuals.itemMosaicMatchRgb(absoluteIndex);
            int paletteRed = (paletteRgb >>> 16) & 0xFF;
            int paletteGreen = (paletteRgb >>> 8) & 0xFF;
            int paletteBlue = paletteRgb & 0xFF;
            long distance;
            if (grayscalePalette) {
                int luminanceDelta = targetLuminance - luminance(paletteRed, paletteGreen, paletteBlue);
                distance = (long) luminanceDelta * luminanceDelta;
            } else {
                int redDelta = red - paletteRed;
                int greenDelta = green - paletteGreen;
                int blueDelta = blue - paletteBlue;
                int brightnessDelta = targetLuminance - luminance(paletteRed, paletteGreen, paletteBlue);
                int chromaDelta = targetChroma - chroma(paletteRgb);
                distance = (redDelta * redDelta * 2L)
                        + (greenDelta * greenDelta * 3L)
                        + (blueDelta * blueDelta * 2L)
                        + (brightnessDelta * brightnessDelta / 4L)
                        + (chromaDelta * chromaDelta / 2L);
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }
        // Converts the index within the chosen palette back to the absolute numbering.
        return grayscalePalette ? bestIndex : bestIndex + ItemIconVisuals.ITEM_MOSAIC_GRAYSCALE_PALETTE.length;
    }

    /**
     * Example: rgb (120,128,115) has a chroma of 13, above 10, and a max-min spread above 6, so it
     * uses the colour palette even in a grayscale-biased frame.
     */
    private boolean shouldUseGrayscalePalette(int rgb, boolean grayscaleBiasedFrame) {
        return chroma(rgb) <= CELL_GRAYSCALE_THRESHOLD
                || (grayscaleBiasedFrame && isNearlyAchromatic(rgb));
    }

    private boolean isNearlyAchromatic(int rgb) {
        int red = (rgb >>> 16) & 0xFF;
        int green = (rgb >>> 8) & 0xFF;
        int blue = rgb & 0xFF;
        int max = Math.max(red, Math.max(green, blue));
        int min = Math.min(red, Math.min(green, blue));
        return (max - min) <= 6;
    }

    /**
     * Moves red from the low byte to bits 16 to 23, swaps blue to the low byte, and drops alpha.
     */
    private int abgrToRgb(int abgr) {
        int red = abgr & 0xFF;
        int green = (abgr >>> 8) & 0xFF;
        int blue = (abgr >>> 16) & 0xFF;
        return (red << 16) | (green << 8) | blue;
    }

    private int chroma(int rgb) {
        int red = (rgb >>> 16) & 0xFF;
        int green = (rgb >>> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Chroma is the spread between the largest and smallest channel, from 0 for pure grays up
        // to 255.
        return Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
    }

    private int luminance(int red, int green, int blue) {
        // Integer luminance weights red, green and blue as 0.3, 0.6 and 0.1, with results from 0
        // to 255. Example: (200,100,50) gives (600+600+50)/10 = 125.
        return (red * 3 + green * 6 + blue) / 10;
    }

    @Override
    public void close() {
        // shutdownNow interrupts the worker and discards any queued task. Later render calls still
        // draw, but any new scheduling is rejected.
        analysisExecutor.shutdownNow();
        textureSurface.close();
    }

    @Environment(EnvType.CLIENT)
    private record AnalysisKey(long frameId, int width, int height, int signature, int rows, int columns, int tilePixels) {
        private static final AnalysisKey EMPTY = new AnalysisKey(-1L, 0, 0, 0, 0, 0, 0);

        static AnalysisKey empty() {
            return EMPTY;
        }

        /**
         * Clamps rows to between 1 and the frame height, and derives columns from the aspect
         * ratio, clamped to between 1 and the width. Example: 320x180 with 18 requested rows gives
         * rows 18, columns round(18 * 1.777...) = 32, and tilePixels 14.
         */
        static AnalysisKey from(VideoFrameSnapshot frameSnapshot, int requestedRows) {
            int rows = Math.max(1, Math.min(requestedRows, frameSnapshot.height()));
            int columns = Math.max(1, Math.min(Math.round(rows * ((float) frameSnapshot.width() / frameSnapshot.height())), frameSnapshot.width()));
            return new AnalysisKey(
                    frameSnapshot.frameId(),
                    frameSnapshot.width(),
                    frameSnapshot.height(),
                    frameSignature(frameSnapshot),
                    rows,
                    columns,
                    resolveTilePixels(rows)
            );
        }

        boolean matches(AnalysisKey other) {
            return frameId == other.frameId
                    && width == other.width
                    && height == other.height
                    && signature == other.signature
                    && rows == other.rows
                    && columns == other.columns
                    && tilePixels == other.tilePixels;
        }

        // Cheap content fingerprint from three sampled pixels, to detect changed frames with the same id.
        private static int frameSignature(VideoFrameSnapshot frameSnapshot) {
            int[] pixels = frameSnapshot.pixelsAbgr();
            // An empty pixel array gives a signature of 0.
            if (pixels.length == 0) {
                return 0;
            }
            int quarter = pixels[pixels.length / 4];
            int middle = pixels[pixels.length / 2];
            int threeQuarter = pixels[(pixels.length * 3) / 4];
            // The rotations keep equal sampled pixels from cancelling each other out in the XOR.
            return quarter ^ Integer.rotateLeft(middle, 7) ^ Integer.rotateRight(threeQuarter, 5);
        }

        /**
         * More rows give smaller tiles, which limits the output height (rows times tile). Example:
         * 8 rows give 144 pixels, 120 rows give 480, and 200 rows give 600.
         */
        private static int resolveTilePixels(int rows) {
            if (rows <= 8) {
                return 18;
            }
            if (rows <= 12) {
                return 16;
            }
            if (rows <= 18) {
                return 14;
            }
            if (rows <= 24) {
                return 12;
            }
            if (rows <= 32) {
                return 10;
            }
            if (rows <= 44) {
                return 8;
            }
            if (rows <= 60) {
                return 6;
            }
            if (rows <= 80) {
                return 5;
            }
            if (rows <= 120) {
                return 4;
            }
            return 3;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class AnalysisThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mediahud-item-mosaic-analysis");
            // Daemon, so the worker thread does not keep the JVM alive after the game exits.
            thread.setDaemon(true);
            return thread;
        }
    }
}
