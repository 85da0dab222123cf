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

/// Mosaic video presenter rendered from palette-matched item icon tiles.
@Environment(EnvType.CLIENT)
public final class MosaicVideoRenderer implements VideoModeRenderer, AutoCloseable {
	/// Average sampled chroma at or below which a frame counts as mostly grayscale.
	private static final int FRAME_GRAYSCALE_THRESHOLD = 26;

	/// Per-cell chroma where a block can resolve to achromatic palette entries.
	private static final int CELL_GRAYSCALE_THRESHOLD = 18;

	/// Sampled-frame chroma threshold where cells still bias toward grays.
	private static final int FRAME_BIASED_GRAYSCALE_THRESHOLD = 58;

	/// Background analysis executor so matching work never happens on render threads.
	private final ThreadPoolExecutor analysisExecutor;

	/// Monotonic sequence used to discard stale analysis results quickly.
	private final AtomicLong analysisSequence;

	/// Live texture surface that uploads the currently ready mosaic image.
	private final VideoTextureSurface textureSurface;

	/// Most recently composed mosaic frame ready for display.
	private volatile VideoFrameSnapshot readyFrame;

	/// Analysis key for the readyFrame image.
	private volatile AnalysisKey readyKey;

	/// Analysis key currently queued or executing in the background.
	private volatile AnalysisKey pendingKey;

	/// Sequence number currently reserved for the pending analysis key.
	private volatile long pendingSequence;

	/// Sequence number of the accepted ready frame.
	private volatile long readySequence;
	/// Creates mosaic renderer state with no cached frame and a tiny bounded analysis queue.
	public MosaicVideoRenderer() {
		// One worker thread and a one-slot queue: a request made while a job runs waits in the
		// slot, and a newer request evicts the waiting one under DiscardOldestPolicy, so only the
		// latest backlog entry ever runs.
		this.analysisExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new AnalysisThreadFactory(), new ThreadPoolExecutor.DiscardOldestPolicy());
		this.analysisSequence = new AtomicLong();
		this.textureSurface = new VideoTextureSurface("mosaic_preview");
		this.readyFrame = VideoFrameSnapshot.empty();
		this.readyKey = AnalysisKey.empty();
		this.pendingKey = AnalysisKey.empty();
		// pendingSequence keeps its default of 0, which means no job is pending because real
		// sequences start at 1.
		this.readySequence = 0L;
	}

	/// Renders a textured mosaic preview and falls back to placeholders while the frame is analyzed.
	@Override
	public void render(class_332 graphics, HudRect area, MediaSessionSnapshot snapshot, float partialTick) {
		HudRect contentArea = area.inset(2);
		graphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), 0xAA181511);
		graphics.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 0xFF8B8B8B);
		graphics.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), 0xFF3B3B3B);
		graphics.method_25294(area.left(), area.top(), area.left() + 1, area.bottom(), 0xFF8B8B8B);
		graphics.method_25294(area.right() - 1, area.top(), area.right(), area.bottom(), 0xFF3B3B3B);
		graphics.method_25294(contentArea.left(), contentArea.top(), contentArea.right(), contentArea.bottom(), 0xCC101214);

		VideoFrameSnapshot sourceFrame = snapshot.videoFrameSnapshot();
		if (!sourceFrame.available()) {
			if (snapshot.currentItem() == null) {
				this.drawLabel(graphics, contentArea, "No video loaded");
			} else if (snapshot.currentItem().type() == MediaType.VIDEO && snapshot.playbackStatus() == PlaybackStatus.LOADING) {
				this.drawLabel(graphics, contentArea, "Building mosaic...");
			} else if (snapshot.currentItem().type() == MediaType.VIDEO) {
				this.drawLabel(graphics, contentArea, "Waiting for frame...");
			} else {
				this.drawLabel(graphics, contentArea, "Mosaic video mode");
			}
			return;
		}

		// Mosaic caches are prepared on the render thread before any analysis job can be
		// scheduled.
		ItemIconVisuals.prepareMosaicCaches();
		AnalysisKey requestedKey = AnalysisKey.from(sourceFrame, snapshot.mosaicResolution());
		this.scheduleAnalysisIfNeeded(sourceFrame, requestedKey);
		if (this.readyFrame.available()) {
			this.textureSurface.renderFrame(graphics, contentArea, this.readyFrame);
		} else {
			this.drawLabel(graphics, contentArea, "Building mosaic...");
		}

		if (snapshot.playbackStatus() == PlaybackStatus.PAUSED) {
			graphics.method_25294(contentArea.left() + 2, contentArea.bottom() - 12, contentArea.left() + 42, contentArea.bottom() - 2, 0xAA101820);
			graphics.method_51439(class_310.method_1551().field_1772, class_2561.method_43470("Paused"), contentArea.left() + 6, contentArea.bottom() - 10, 0xFFE7D7B7, false);
		}
	}

	/// Draws one centered info label inside the given content rectangle.
	private void drawLabel(class_332 graphics, HudRect contentArea, String label) {
		class_327 font = class_310.method_1551().field_1772;
		graphics.method_27534(font, class_2561.method_43470(label), contentArea.centerX(), contentArea.centerY() - 4, 0xFFF4E6C7);
	}

	/// Schedules one async analysis job when the requested source frame and grid size changed.
	private void scheduleAnalysisIfNeeded(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey) {
		// A key that is already shown or already queued is not submitted again, so a frame held
		// steady costs one analysis.
		if (this.readyKey.matches(requestedKey) || this.pendingKey.matches(requestedKey)) {
			return;
		}

		// Sequences rise strictly from 1 and give later requests priority when results are
		// published.
		long sequence = this.analysisSequence.incrementAndGet();
		this.pendingKey = requestedKey;
		this.pendingSequence = sequence;
		try {
			// A queued job may later be evicted by a newer request and never run; its key is
			// superseded by then.
			this.analysisExecutor.execute(() -> this.analyzeFrame(sourceFrame, requestedKey, sequence));
		} catch (RejectedExecutionException ignored) {
		}
	}

	/// Builds one mosaic frame and publishes it unless a newer result is already ready.
	private void analyzeFrame(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey, long sequence) {
		VideoFrameSnapshot mosaicFrame = this.composeMosaicFrame(sourceFrame, requestedKey);
		// A job that started earlier cannot replace a frame from a later request. The >= lets the
		// first result win over the initial readySequence of 0.
		if (sequence >= this.readySequence) {
			this.readyFrame = mosaicFrame;
			this.readyKey = requestedKey;
			this.readySequence = sequence;
		}

		// Pending state is cleared only if no newer request took it over, so a newer queued key is
		// not scheduled twice.
		if (this.pendingSequence == sequence) {
			this.pendingKey = AnalysisKey.empty();
			this.pendingSequence = 0L;
		}
	}

	/// Converts one source frame into a mosaic texture where each block is one item-icon raster.
	private VideoFrameSnapshot composeMosaicFrame(VideoFrameSnapshot sourceFrame, AnalysisKey requestedKey) {
		boolean grayscaleBiasedFrame = this.isMostlyGrayscale(sourceFrame);
		int rows = requestedKey.rows();
		int columns = requestedKey.columns();
		int tilePixels = requestedKey.tilePixels();
		int outputWidth = columns * tilePixels;
		int outputHeight = rows * tilePixels;
		int[] outputPixels = new int[outputWidth * outputHeight];

		for (int row = 0; row < rows; row++) {
			// Integer splitting spreads the remainder across blocks. For example, height 100 with
			// 3 rows gives the spans 0-33, 33-66 and 66-100. The max keeps every block at least
			// one pixel tall.
			int yStart = row * sourceFrame.height() / rows;
			int yEnd = Math.max(yStart + 1, ((row + 1) * sourceFrame.height()) / rows);
			for (int column = 0; column < columns; column++) {
				int xStart = column * sourceFrame.width() / columns;
				int xEnd = Math.max(xStart + 1, ((column + 1) * sourceFrame.width()) / columns);
				int rgb = this.averageRgb(sourceFrame, xStart, xEnd, yStart, yEnd);
				int paletteIndex = this.findClosestPaletteIndex(rgb, grayscaleBiasedFrame);
				ItemIconVisuals.IconRaster raster = ItemIconVisuals.mosaicRaster(paletteIndex, tilePixels);
				// blitRaster writes raster.size() pixels per side, so the raster must be exactly
				// tilePixels wide or it spills into neighbouring tiles.
				this.blitRaster(outputPixels, outputWidth, raster, column * tilePixels, row * tilePixels);
			}
		}

		// The output keeps the source frameId, and the texture surface uploads again only when
		// that id or the texture size changes.
		return new VideoFrameSnapshot(outputWidth, outputHeight, outputPixels, sourceFrame.frameId());
	}

	/// Writes one icon raster into the larger mosaic output at the requested tile offset.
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

	/// Averages one source-frame block rectangle into a flat RGB color.
	private int averageRgb(VideoFrameSnapshot frameSnapshot, int xStart, int xEnd, int yStart, int yEnd) {
		long red = 0L;
		long green = 0L;
		long blue = 0L;
		long samples = 0L;
		int[] pixels = frameSnapshot.pixelsAbgr();
		for (int y = yStart; y < yEnd; y++) {
			int rowOffset = y * frameSnapshot.width();
			for (int x = xStart; x < xEnd; x++) {
				// Pixels are ABGR, so red is the low byte and blue is bits 16-23.
				int abgr = pixels[rowOffset + x];
				red += abgr & 0xFF;
				green += (abgr >>> 8) & 0xFF;
				blue += (abgr >>> 16) & 0xFF;
				samples++;
			}
		}

		// An empty block averages to black.
		if (samples == 0L) {
			return 0;
		}

		int averageRed = (int) (red / samples);
		int averageGreen = (int) (green / samples);
		int averageBlue = (int) (blue / samples);
		// The result is 0xRRGGBB with no alpha, which is the layout chroma and
		// findClosestPaletteIndex expect.
		return (averageRed << 16) | (averageGreen << 8) | averageBlue;
	}

	/// Returns whether the sampled frame is mostly grayscale instead of color-heavy.
	private boolean isMostlyGrayscale(VideoFrameSnapshot frameSnapshot) {
		// The steps sample about a 24x24 grid. For example, 1920x1080 gives steps of 80 and 45,
		// which is 576 samples.
		int stepX = Math.max(1, frameSnapshot.width() / 24);
		int stepY = Math.max(1, frameSnapshot.height() / 24);
		int[] pixels = frameSnapshot.pixelsAbgr();
		long chromaTotal = 0L;
		int samples = 0;
		for (int y = 0; y < frameSnapshot.height(); y += stepY) {
			int rowOffset = y * frameSnapshot.width();
			for (int x = 0; x < frameSnapshot.width(); x += stepX) {
				int rgb = this.abgrToRgb(pixels[rowOffset + x]);
				chromaTotal += this.chroma(rgb);
				samples++;
			}
		}

		// A frame with no samples never counts as grayscale.
		return samples > 0 && (chromaTotal / samples) <= FRAME_GRAYSCALE_THRESHOLD;
	}

	/// Finds the perceptually closest palette entry for one RGB color.
	private int findClosestPaletteIndex(int rgb, boolean grayscaleBiasedFrame) {
		ItemIconVisuals.MosaicSwatch[] palette = this.shouldUseGrayscalePalette(rgb, grayscaleBiasedFrame) ? ItemIconVisuals.MOSAIC_GRAYSCALE_PALETTE : ItemIconVisuals.MOSAIC_PALETTE;
		int bestIndex = 0;
		long bestDistance = Long.MAX_VALUE;
		boolean grayscalePalette = palette == ItemIconVisuals.MOSAIC_GRAYSCALE_PALETTE;
		int red = (rgb >>> 16) & 0xFF;
		int green = (rgb >>> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int targetLuminance = this.luminance(red, green, blue);
		int targetChroma = this.chroma(rgb);
		for (int index = 0; index < palette.length; index++) {
			// Palette indices are absolute: grayscale entries come first, and color entries are
			// offset by the grayscale palette length.
			int absoluteIndex = grayscalePalette ? index : index + ItemIconVisuals.MOSAIC_GRAYSCALE_PALETTE.length;
			int paletteRgb = ItemIconVisuals.mosaicMatchRgb(absoluteIndex);
			int paletteRed = (paletteRgb >>> 16) & 0xFF;
			int paletteGreen = (paletteRgb >>> 8) & 0xFF;
			int paletteBlue = paletteRgb & 0xFF;
			long distance;
			if (grayscalePalette) {
				int luminanceDelta = targetLuminance - this.luminance(paletteRed, paletteGreen, paletteBlue);
				// Gray swatches are compared by brightness only.
				distance = (long) luminanceDelta * luminanceDelta;
			} else {
				int redDelta = red - paletteRed;
				int greenDelta = green - paletteGreen;
				int blueDelta = blue - paletteBlue;
				int brightnessDelta = targetLuminance - this.luminance(paletteRed, paletteGreen, paletteBlue);
				int chromaDelta = targetChroma - this.chroma(paletteRgb);
				// Green is weighted most, then red, then blue, plus smaller brightness and chroma
				// penalties. The long factors keep the sum in long arithmetic.
				distance = redDelta * redDelta * 3L
					+ greenDelta * greenDelta * 4L
					+ blueDelta * blueDelta * 2L
					+ ((brightnessDelta * brightnessDelta) / 6L)
					+ ((chromaDelta * chromaDelta) / 3L);
			}
			// Strict < keeps the earliest entry when distances tie.
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = index;
			}
		}

		return grayscalePalette ? bestIndex : bestIndex + ItemIconVisuals.MOSAIC_GRAYSCALE_PALETTE.length;
	}

	/// Returns whether one block should prefer the grayscale palette subset.
	private boolean shouldUseGrayscalePalette(int rgb, boolean grayscaleBiasedFrame) {
		int chroma = this.chroma(rgb);
		// A cell with chroma 18 or less always maps to grays.
		if (chroma <= CELL_GRAYSCALE_THRESHOLD) {
			return true;
		}

		// Chroma from 19 to 58 maps to grays only in a mostly gray frame. For example, chroma 40
		// uses the color palette in a colorful frame.
		return grayscaleBiasedFrame && chroma <= FRAME_BIASED_GRAYSCALE_THRESHOLD;
	}

	/// Converts one ABGR integer into RGB order.
	private int abgrToRgb(int abgr) {
		int red = abgr & 0xFF;
		int green = (abgr >>> 8) & 0xFF;
		int blue = (abgr >>> 16) & 0xFF;
		return (red << 16) | (green << 8) | blue;
	}

	/// Returns a simple channel-spread chroma measure for one RGB color.
	private int chroma(int rgb) {
		int red = (rgb >>> 16) & 0xFF;
		int green = (rgb >>> 8) & 0xFF;
		int blue = rgb & 0xFF;
		// The result ranges from 0 to 255. For example, (200,150,100) gives 100.
		return Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue));
	}

	/// Converts RGB channels to a small luminance value.
	private int luminance(int red, int green, int blue) {
		// The weights are 3:6:1 out of 10, keeping the result in 0-255. White gives
		// (765+1530+255)/10 = 255.
		return (red * 3 + green * 6 + blue) / 10;
	}

	/// Shuts down the analysis executor immediately and releases the texture.
	@Override
	public void close() {
		// shutdownNow interrupts a running job and drops the queued one.
		this.analysisExecutor.shutdownNow();
		this.textureSurface.close();
	}

	/// One analysis reuse key for the currently shown mosaic frame.
	@Environment(EnvType.CLIENT)
	private record AnalysisKey(long frameId, int width, int height, int signature, int rows, int columns, int tilePixels) {
		/// Shared empty analysis key.
		private static final AnalysisKey EMPTY = new AnalysisKey(-1L, 0, 0, 0, 0, 0, 0);

		/// Returns the shared empty analysis key.
		static AnalysisKey empty() {
			return EMPTY;
		}

		/// Builds one analysis key from the frame snapshot plus requested mosaic rows.
		static AnalysisKey from(VideoFrameSnapshot frameSnapshot, int requestedRows) {
			// Rows are clamped to [1, frame height] so that each block covers at least one source
			// row.
			int rows = Math.max(1, Math.min(requestedRows, frameSnapshot.height()));
			// Columns follow the frame aspect ratio and are capped at the frame width. For
			// example, a 1280x720 frame with 36 rows gives 64 columns.
			int columns = Math.max(1, Math.min(Math.round(rows * ((float) frameSnapshot.width() / frameSnapshot.height())), frameSnapshot.width()));
			return new AnalysisKey(frameSnapshot.frameId(), frameSnapshot.width(), frameSnapshot.height(), AnalysisKey.frameSignature(frameSnapshot), rows, columns, AnalysisKey.resolveTilePixels(rows));
		}

		/// Returns whether one analysis key matches another exactly.
		boolean matches(AnalysisKey other) {
			return this.frameId == other.frameId
				&& this.width == other.width
				&& this.height == other.height
				&& this.signature == other.signature
				&& this.rows == other.rows
				&& this.columns == other.columns
				&& this.tilePixels == other.tilePixels;
		}

		/// Builds one cheap signature from three sampled pixels spread across the frame.
		private static int frameSignature(VideoFrameSnapshot frameSnapshot) {
			int[] pixels = frameSnapshot.pixelsAbgr();
			if (pixels.length == 0) {
				return 0;
			}

			// Only three pixels are sampled. A frame that reuses an id but differs at these points
			// gets a new key, while changes elsewhere go unnoticed.
			int quarter = pixels[pixels.length / 4];
			int middle = pixels[pixels.length / 2];
			int threeQuarter = pixels[(pixels.length * 3) / 4];
			return quarter ^ Integer.rotateLeft(middle, 7) ^ Integer.rotateRight(threeQuarter, 5);
		}

		/// Picks one tile size from the target row count so dense mosaics remain legible.
		private static int resolveTilePixels(int rows) {
			// Output height is rows times tile size, which stays near 240-312 px up to 96 rows.
			// For example, 24x10=240, 36x8=288, 60x5=300, 78x4=312 and 96x3=288.
			if (rows <= 24) {
				return 10;
			}

			if (rows <= 36) {
				return 8;
			}

			if (rows <= 48) {
				return 6;
			}

			if (rows <= 60) {
				return 5;
			}

			if (rows <= 78) {
				return 4;
			}

			if (rows <= 96) {
				return 3;
			}

			return 2;
		}
	}

	/// Background-thread factory for analysis work.
	@Environment(EnvType.CLIENT)
	private static final class AnalysisThreadFactory implements ThreadFactory {
		/// Creates one daemon analysis thread with a stable name.
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "mediahud-mosaic-analysis");
			// As a daemon, this thread never keeps the JVM alive on exit.
			thread.setDaemon(true);
			return thread;
		}
	}
}
