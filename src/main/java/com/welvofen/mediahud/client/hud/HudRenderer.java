/*
 * Draws the media HUD and manages scrolling of its library panel. Each render pass reads one fresh
 * snapshot from the session store and builds a layout frame for the current screen size. It then
 * draws the window, header, preview, progress bar, controls or text info, and, if the panel is
 * expanded, the library list, all in the frame's local coordinates. The panel scroll offset is
 * kept in this object across frames. It is recomputed from the latest snapshot so the current or
 * selected item stays in view until the user scrolls away from it.
 */
package com.welvofen.mediahud.client.hud;

import com.welvofen.mediahud.client.compat.MinecraftCompat;
import com.welvofen.mediahud.client.render.video.ItemMosaicVideoRenderer;
import com.welvofen.mediahud.client.render.video.MosaicVideoRenderer;
import com.welvofen.mediahud.client.render.video.NormalVideoRenderer;
import com.welvofen.mediahud.client.render.video.VideoModeRenderer;
import com.welvofen.mediahud.client.render.visualizer.DanceCharacterVisualizer;
import com.welvofen.mediahud.client.render.visualizer.VisualizerRenderer;
import com.welvofen.mediahud.client.render.visualizer.WaveformBarVisualizer;
import com.welvofen.mediahud.library.LibraryPanelEntry;
import com.welvofen.mediahud.library.LibraryPanelFormatter;
import com.welvofen.mediahud.media.backend.MediaProbeResult;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaSessionStore;
import com.welvofen.mediahud.state.MediaType;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;
import com.welvofen.mediahud.state.RenderMode;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Client-only renderer; owns the video and visualizer renderers it dispatches to and closes the
 * video ones in close().
 */
@Environment(EnvType.CLIENT)
public final class HudRenderer implements AutoCloseable {
	/**
	 * Source of every snapshot; each public entry point and render pass calls snapshot() again
	 * rather than caching one.
	 */
	private final MediaSessionStore store;
	/**
	 * One renderer per render mode; drawPreview picks among these five by the snapshot's render
	 * mode and playback state.
	 */
	private final VideoModeRenderer normalVideoRenderer;
	private final VideoModeRenderer mosaicVideoRenderer;
	private final VideoModeRenderer itemMosaicVideoRenderer;
	private final VisualizerRenderer waveformVisualizer;
	private final VisualizerRenderer danceVisualizer;
	/**
	 * Index into the full entry list of the first panel line shown; clamped to [0, entries -
	 * visible lines] whenever it is used.
	 */
	private int panelScrollOffset;
	/**
	 * Focus path seen on the previous sync; a different path triggers a jump to keep the new focus
	 * visible.
	 */
	private Path lastFocusedPanelPath;
	/**
	 * Entry count seen on the previous sync; starting at -1 guarantees the first sync counts as a
	 * change.
	 */
	private int lastPanelEntryCount;

	public HudRenderer(MediaSessionStore store) {
		this.store = store;
		this.normalVideoRenderer = new NormalVideoRenderer();
		this.mosaicVideoRenderer = new MosaicVideoRenderer();
		this.itemMosaicVideoRenderer = new ItemMosaicVideoRenderer();
		this.waveformVisualizer = new WaveformBarVisualizer();
		this.danceVisualizer = new DanceCharacterVisualizer();
		this.panelScrollOffset = 0;
		this.lastPanelEntryCount = -1;
	}

	/**
	 * Hooks renderHud into the game's HUD pass; this draws the non-interactive view.
	 */
	public void register() {
		MinecraftCompat.registerHudElement(this::renderHud);
	}

	/**
	 * Draws nothing while a MediaHudScreen is held in field_1755, so the HUD is not drawn twice;
	 * renderInteractive draws it with mouse input instead.
	 */
	public void renderHud(class_332 graphics, float partialTick) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1755 instanceof MediaHudScreen) {
			return;
		}
		// The -1 coordinates and interactive=false mean no hover highlight is ever shown in this
		// pass.
		render(graphics, -1, -1, partialTick, false);
	}

	public void renderInteractive(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		render(graphics, mouseX, mouseY, partialTick, true);
	}

	/**
	 * Builds a fresh frame from the current snapshot; callers should use the same frame for
	 * hit-testing and scrolling so geometry matches what was drawn.
	 */
	public HudLayoutFrame currentFrame(int screenWidth, int screenHeight) {
		return HudLayoutFrame.create(store.snapshot(), screenWidth, screenHeight);
	}

	/**
	 * Returns only the visible slice, starting at the scroll offset; this runs panelSlice, which
	 * may move the scroll offset as a side effect.
	 */
	public List<LibraryPanelEntry> currentPanelEntries(HudLayoutFrame frame) {
		return panelSlice(frame, store.snapshot()).entries();
	}

	/**
	 * Returns true only if the offset actually moved; a zero delta or a scroll already at an end
	 * returns false.
	 */
	public boolean scrollPanel(HudLayoutFrame frame, int delta) {
		if (delta == 0) {
			return false;
		}
		MediaSessionSnapshot snapshot = store.snapshot();
		List<LibraryPanelEntry> allEntries = LibraryPanelFormatter.entries(
			snapshot.librarySnapshot(),
			snapshot.filterMode(),
			focusedPanelItem(snapshot)
		);
		// Example: 20 entries and 6 visible lines give maxOffset 14; a delta of +3 from 12 clamps
		// to 14.
		int maxOffset = maxPanelScrollOffset(allEntries.size(), frame.visiblePanelLines());
		int nextOffset = clamp(panelScrollOffset + delta, 0, maxOffset);
		if (nextOffset == panelScrollOffset) {
			return false;
		}
		panelScrollOffset = nextOffset;
		// Recording the count here keeps the next syncPanelScroll from treating the list as
		// changed and snapping back to the focused item.
		lastPanelEntryCount = allEntries.size();
		return true;
	}

	/**
	 * Computes the full list for the bounds and a second, windowed list for drawing; both use the
	 * same library, filter and focused item, so indices agree.
	 */
	private PanelSlice panelSlice(HudLayoutFrame frame, MediaSessionSnapshot snapshot) {
		List<LibraryPanelEntry> allEntries = LibraryPanelFormatter.entries(
			snapshot.librarySnapshot(),
			snapshot.filterMode(),
			focusedPanelItem(snapshot)
		);
		// A frame reporting zero lines still shows one, matching the floor inside
		// maxPanelScrollOffset.
		int visibleLines = Math.max(1, frame.visiblePanelLines());
		// Sync runs before the final clamp so a jump to the focused item is itself kept within
		// range.
		syncPanelScroll(snapshot, allEntries, visibleLines);
		int maxOffset = maxPanelScrollOffset(allEntries.size(), visibleLines);
		panelScrollOffset = clamp(panelScrollOffset, 0, maxOffset);
		List<LibraryPanelEntry> visibleEntries = LibraryPanelFormatter.previewEntries(
			snapshot.librarySnapshot(),
			snapshot.filterMode(),
			focusedPanelItem(snapshot),
			panelScrollOffset,
			visibleLines
		);
		boolean canScrollUp = panelScrollOffset > 0;
		boolean canScrollDown = panelScrollOffset < maxOffset;
		return new PanelSlice(visibleEntries, allEntries.size(), canScrollUp, canScrollDown);
	}

	/**
	 * Re-centers on the focused item when the list length changes or the focus moves to another
	 * path; otherwise the user's scroll position is left alone.
	 */
	private void syncPanelScroll(MediaSessionSnapshot snapshot, List<LibraryPanelEntry> allEntries, int visibleLines) {
		int maxOffset = maxPanelScrollOffset(allEntries.size(), visibleLines);
		// Clamp first, since the list may have shrunk since the last frame and left the offset
		// past the end.
		panelScrollOffset = clamp(panelScrollOffset, 0, maxOffset);
		Path focusedPath = focusedPanelPath(snapshot);
		if (allEntries.size() != lastPanelEntryCount) {
			lastPanelEntryCount = allEntries.size();
			if (focusedPath != null) {
				ensureFocusedVisible(allEntries, focusedPath, visibleLines);
			}
		}
		// Clearing the remembered path means a later focus, even on the same path, counts as new
		// and is scrolled into view.
		if (focusedPath == null) {
			lastFocusedPanelPath = null;
			return;
		}
		if (!focusedPath.equals(lastFocusedPanelPath)) {
			ensureFocusedVisible(allEntries, focusedPath, visibleLines);
			lastFocusedPanelPath = focusedPath;
		}
	}

	/**
	 * Leaves the offset unchanged when the focused item is not in the list, for example when the
	 * filter hides it.
	 */
	private void ensureFocusedVisible(List<LibraryPanelEntry> allEntries, Path focusedPath, int visibleLines) {
		int focusedIndex = indexOfPath(allEntries, focusedPath);
		if (focusedIndex < 0) {
			return;
		}
		int maxOffset = maxPanelScrollOffset(allEntries.size(), visibleLines);
		// Center the focused entry when it lies outside the visible lines
		if (focusedIndex < panelScrollOffset || focusedIndex >= panelScrollOffset + visibleLines) {
			// Example: focus at index 10, 6 lines, offset 0; 10 is outside 0..5, so the offset
			// becomes 10 - 3 = 7 and the item is the fourth line shown.
			int centeredOffset = focusedIndex - Math.max(0, visibleLines / 2);
			panelScrollOffset = clamp(centeredOffset, 0, maxOffset);
		}
	}

	/**
	 * Linear search by path; entries without a media item are skipped, and the first match wins if
	 * paths repeat.
	 */
	private int indexOfPath(List<LibraryPanelEntry> entries, Path path) {
		for (int index = 0; index < entries.size(); index++) {
			LibraryPanelEntry entry = entries.get(index);
			if (entry.mediaItem() != null && entry.mediaItem().path().equals(path)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Largest offset that still fills the window; 0 when all entries fit, for example 4 entries in
	 * 6 lines.
	 */
	private int maxPanelScrollOffset(int entryCount, int visibleLines) {
		return Math.max(0, entryCount - Math.max(1, visibleLines));
	}

	/**
	 * The playing item takes priority over the selected one; null when neither exists, which turns
	 * off auto-scroll.
	 */
	private Path focusedPanelPath(MediaSessionSnapshot snapshot) {
		if (snapshot.currentItem() != null) {
			return snapshot.currentItem().path();
		}
		if (snapshot.selectedItem() != null) {
			return snapshot.selectedItem().path();
		}
		return null;
	}

	/**
	 * Same priority as focusedPanelPath; passed to the formatter so it can mark the focused entry.
	 */
	private MediaItem focusedPanelItem(MediaSessionSnapshot snapshot) {
		return snapshot.currentItem() != null ? snapshot.currentItem() : snapshot.selectedItem();
	}

	private int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	/**
	 * Result of one panel layout pass: the visible entries, the full count, and whether the scroll
	 * arrows should show.
	 */
	@Environment(EnvType.CLIENT)
	private record PanelSlice(List<LibraryPanelEntry> entries, int totalCount, boolean canScrollUp, boolean canScrollDown) {
	}

	/**
	 * Everything below the pose push is drawn in frame-local units; interactive decides whether
	 * mouse hover is honored.
	 */
	private void render(class_332 graphics, int mouseX, int mouseY, float partialTick, boolean interactive) {
		MediaSessionSnapshot snapshot = store.snapshot();
		if (!snapshot.hudVisible()) {
			return;
		}

		class_310 minecraft = class_310.method_1551();
		HudLayoutFrame frame = HudLayoutFrame.create(
			snapshot,
			minecraft.method_22683().method_4486(),
			minecraft.method_22683().method_4502()
		);
		HudThemePalette palette = HudThemePalette.forSnapshot(snapshot);
		class_327 font = minecraft.field_1772;

		// Undoes the translate and then the scale applied below. Example: mouseX 250, originX 50,
		// scale 2 give local x 100. The -1 sentinel lies outside every rect.
		float localMouseX = interactive ? (mouseX - frame.originX()) / frame.scale() : -1.0F;
		float localMouseY = interactive ? (mouseY - frame.originY()) / frame.scale() : -1.0F;

		// Each push must be matched by the pop at the end; the early return above happens before
		// the push, so it cannot unbalance the stack.
		MinecraftCompat.pushPose(graphics);
		MinecraftCompat.translate(graphics, frame.originX(), frame.originY());
		MinecraftCompat.scale(graphics, frame.scale(), frame.scale());
		drawPanel(graphics, frame.localWindow(), palette.surfaceTop(), palette.surfaceBottom(), palette.borderLight(), palette.borderDark(), snapshot);
		drawHeader(graphics, font, frame, snapshot, palette, interactive, localMouseX, localMouseY);
		drawPreview(graphics, frame.localPreview(), snapshot, partialTick);
		drawProgress(graphics, frame.localProgress(), snapshot, palette);
		// Compact view replaces the text block with a time line and drops the shuffle and loop
		// buttons.
		if (frame.viewMode() == HudViewMode.COMPACT) {
			drawCompactTime(graphics, font, frame.localTime(), snapshot, palette);
			drawCompactButtons(graphics, font, frame, snapshot, palette, interactive, localMouseX, localMouseY);
		} else {
			drawButtons(graphics, font, frame, snapshot, palette, interactive, localMouseX, localMouseY);
			drawTextInfo(graphics, font, frame, snapshot, palette);
		}
		if (snapshot.hudLayout().panelExpanded()) {
			drawLibraryPanel(graphics, font, frame, snapshot, palette, interactive, localMouseX, localMouseY);
		}
		MinecraftCompat.popPose(graphics);
	}

	/**
	 * The header title shows the current item's name only in compact view, since the full view
	 * prints it in the text block.
	 */
	private void drawHeader(class_332 graphics, class_327 font, HudLayoutFrame frame, MediaSessionSnapshot snapshot, HudThemePalette palette, boolean interactive, float mouseX, float mouseY) {
		HudRect header = frame.localHeader();
		fillVerticalGradient(graphics, header, palette.headerTop(), palette.headerBottom(), snapshot.hudOpacity());
		drawBorder(graphics, header, palette.borderLight(), palette.borderDark(), snapshot.hudOpacity());
		String title = frame.viewMode() == HudViewMode.COMPACT
			? snapshot.currentItem() == null ? "Media HUD" : trim(snapshot.currentItem().displayName(), 16)
			: "Media HUD";
		graphics.method_51439(
			font,
			class_2561.method_43470(title),
			header.left() + 5,
			header.top() + 4,
			withOpacity(palette.textPrimary(), snapshot.hudOpacity()),
			false
		);

		HudRect toggleButton = frame.localToggleButton();
		boolean hovered = interactive && toggleButton.contains(mouseX, mouseY);
		// The expanded state is passed as the active flag, so the toggle uses accent colors while
		// the panel is open.
		drawButtonShell(graphics, toggleButton, palette, snapshot.hudOpacity(), hovered, snapshot.hudLayout().panelExpanded());
		graphics.method_27534(
			font,
			class_2561.method_43470(snapshot.hudLayout().panelExpanded() ? "-" : "+"),
			toggleButton.centerX(),
			toggleButton.top() + 1,
			withOpacity(palette.buttonText(), snapshot.hudOpacity())
		);
	}

	/**
	 * The render mode is checked first. Modes not matched here fall back to the dance visualizer
	 * for a paused video and to the waveform bars otherwise.
	 */
	private void drawPreview(class_332 graphics, HudRect preview, MediaSessionSnapshot snapshot, float partialTick) {
		if (snapshot.renderMode() == RenderMode.NORMAL) {
			normalVideoRenderer.render(graphics, preview, snapshot, partialTick);
			return;
		}
		if (snapshot.renderMode() == RenderMode.MOSAIC) {
			mosaicVideoRenderer.render(graphics, preview, snapshot, partialTick);
			return;
		}
		if (snapshot.renderMode() == RenderMode.ITEM_MOSAIC) {
			itemMosaicVideoRenderer.render(graphics, preview, snapshot, partialTick);
			return;
		}
		if (snapshot.renderMode() == RenderMode.DANCE) {
			danceVisualizer.render(graphics, preview, snapshot, partialTick);
			return;
		}
		if (snapshot.playbackStatus() == PlaybackStatus.PAUSED
			&& snapshot.currentItem() != null
			&& snapshot.currentItem().type() == MediaType.VIDEO) {
			danceVisualizer.render(graphics, preview, snapshot, partialTick);
			return;
		}
		waveformVisualizer.render(graphics, preview, snapshot, partialTick);
	}

	private void drawProgress(class_332 graphics, HudRect progress, MediaSessionSnapshot snapshot, HudThemePalette palette) {
		fillVerticalGradient(graphics, progress, palette.progressTrackTop(), palette.progressTrackBottom(), snapshot.hudOpacity());
		drawBorder(graphics, progress, palette.borderLight(), palette.borderDark(), snapshot.hudOpacity());
		long duration = snapshot.durationMillis();
		long position = snapshot.positionMillis();
		// Only the track is drawn when duration is unknown or the position is zero.
		if (duration > 0L && position > 0L) {
			// The fill spans the inner width inside the 1px border. Example: width 102, position
			// 30000, duration 120000 give 100 * 0.25 = 25 pixels.
			int fillWidth = (int) ((progress.width() - 2) * (position / (double) duration));
			HudRect fillRect = new HudRect(progress.left() + 1, progress.top() + 1, progress.left() + 1 + fillWidth, progress.bottom() - 1);
			fillVerticalGradient(graphics, fillRect, palette.accentTop(), palette.accentBottom(), snapshot.hudOpacity());
		}
	}

	private void drawCompactTime(class_332 graphics, class_327 font, HudRect timeRect, MediaSessionSnapshot snapshot, HudThemePalette palette) {
		String duration = durationLine(snapshot.lastProbeResult(), snapshot.positionMillis(), snapshot.durationMillis());
		graphics.method_27534(font, class_2561.method_43470(duration), timeRect.centerX(), timeRect.top(), withOpacity(palette.textSecondary(), snapshot.hudOpacity()));
	}

	/**
	 * Play, shuffle and loop get active styling and a changed label that reflect the current
	 * state; the other buttons are never active.
	 */
	private void drawButtons(class_332 graphics, class_327 font, HudLayoutFrame frame, MediaSessionSnapshot snapshot, HudThemePalette palette, boolean interactive, float mouseX, float mouseY) {
		drawButton(graphics, font, frame.localPrevButton(), "<<", false, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localPlayButton(), snapshot.playbackStatus() == PlaybackStatus.PLAYING ? "||" : ">", snapshot.playbackStatus() == PlaybackStatus.PLAYING, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localStopButton(), "[]", false, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localNextButton(), ">>", false, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localShuffleButton(), snapshot.playbackOrder() == PlaybackOrder.SHUFFLE ? "Rnd*" : "Rnd", snapshot.playbackOrder() == PlaybackOrder.SHUFFLE, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localLoopButton(), snapshot.loopEnabled() ? "Loop*" : "Loop", snapshot.loopEnabled(), snapshot, palette, interactive, mouseX, mouseY);
	}

	private void drawCompactButtons(class_332 graphics, class_327 font, HudLayoutFrame frame, MediaSessionSnapshot snapshot, HudThemePalette palette, boolean interactive, float mouseX, float mouseY) {
		drawButton(graphics, font, frame.localPrevButton(), "<<", false, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localPlayButton(), snapshot.playbackStatus() == PlaybackStatus.PLAYING ? "||" : ">", snapshot.playbackStatus() == PlaybackStatus.PLAYING, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localStopButton(), "[]", false, snapshot, palette, interactive, mouseX, mouseY);
		drawButton(graphics, font, frame.localNextButton(), ">>", false, snapshot, palette, interactive, mouseX, mouseY);
	}

	/**
	 * Lines sit at fixed offsets beside the preview, with small extra gaps before the status line
	 * and the duration line.
	 */
	private void drawTextInfo(class_332 graphics, class_327 font, HudLayoutFrame frame, MediaSessionSnapshot snapshot, HudThemePalette palette) {
		int x = frame.localPreview().right() + 10;
		int y = frame.localPreview().top() + 2;
		String currentName = snapshot.currentItem() == null ? "Nothing selected" : trim(snapshot.currentItem().displayName(), 24);
		graphics.method_51439(font, class_2561.method_43470(currentName), x, y, withOpacity(palette.textPrimary(), snapshot.hudOpacity()), false);
		graphics.method_51439(font, class_2561.method_43470("Filter " + snapshot.filterMode().name().toLowerCase()), x, y + 16, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);
		graphics.method_51439(font, class_2561.method_43470("Mode " + snapshot.renderMode().name().toLowerCase().replace('_', ' ')), x, y + 28, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);
		graphics.method_51439(font, class_2561.method_43470("Theme " + snapshot.hudTheme().displayName()), x, y + 40, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);
		// The status text uses the error color only while playback status is ERROR.
		graphics.method_51439(font, class_2561.method_43470(trim(snapshot.statusMessage(), 24)), x, y + 56, withOpacity(snapshot.playbackStatus() == PlaybackStatus.ERROR ? palette.textError() : palette.textStatus(), snapshot.hudOpacity()), false);
		graphics.method_51439(font, class_2561.method_43470(durationLine(snapshot.lastProbeResult(), snapshot.positionMillis(), snapshot.durationMillis())), x, y + 68, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);
	}

	private void drawLibraryPanel(class_332 graphics, class_327 font, HudLayoutFrame frame, MediaSessionSnapshot snapshot, HudThemePalette palette, boolean interactive, float mouseX, float mouseY) {
		HudRect panel = frame.localPanel();
		drawPanel(graphics, panel, palette.surfaceTop(), palette.surfaceBottom(), palette.borderLight(), palette.borderDark(), snapshot);
		graphics.method_51439(font, class_2561.method_43470("Library"), panel.left() + 6, panel.top() + 5, withOpacity(palette.textPrimary(), snapshot.hudOpacity()), false);
		graphics.method_51439(font, class_2561.method_43470("A:" + snapshot.librarySnapshot().audioCount() + " V:" + snapshot.librarySnapshot().videoCount()), panel.left() + 68, panel.top() + 5, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);

		// Line indices here are positions in the visible slice, not in the full list, so
		// frame.localPanelLine(0) is always the top shown entry.
		PanelSlice panelSlice = panelSlice(frame, snapshot);
		for (int index = 0; index < panelSlice.entries().size(); index++) {
			LibraryPanelEntry entry = panelSlice.entries().get(index);
			HudRect lineRect = frame.localPanelLine(index);
			// Non-selectable entries never get a hover highlight, even in the interactive pass.
			boolean hovered = interactive && entry.selectable() && lineRect.contains(mouseX, mouseY);
			if (entry.selected() || hovered) {
				int fillColor = entry.selected() ? palette.accentTop() : palette.panelHover();
				// A selected line uses the accent color at 42% of the HUD opacity so its text
				// stays readable; a hovered line uses full opacity.
				graphics.method_25294(lineRect.left(), lineRect.top(), lineRect.right(), lineRect.bottom(), withOpacity(fillColor, snapshot.hudOpacity() * (entry.selected() ? 0.42F : 1.0F)));
			}
			int color = entry.selected() ? palette.textPrimary() : entry.selectable() ? palette.textPrimary() : palette.textSecondary();
			graphics.method_51439(font, class_2561.method_43470(trim(entry.label(), 28)), panel.left() + 6, lineRect.top(), withOpacity(color, snapshot.hudOpacity()), false);
		}
		if (panelSlice.canScrollUp()) {
			graphics.method_27534(font, class_2561.method_43470("^"), panel.right() - 10, panel.top() + 18, withOpacity(palette.textSecondary(), snapshot.hudOpacity()));
		}
		if (panelSlice.canScrollDown()) {
			graphics.method_27534(font, class_2561.method_43470("v"), panel.right() - 10, panel.bottom() - 24, withOpacity(palette.textSecondary(), snapshot.hudOpacity()));
		}
		// With no root folder configured, the footer shows a usage hint instead of a path.
		String footer = snapshot.rootFolderPath().isBlank() ? "Use /media folder <path>" : trim(snapshot.rootFolderPath(), 28);
		graphics.method_51439(font, class_2561.method_43470(footer), panel.left() + 6, panel.bottom() - 12, withOpacity(palette.textSecondary(), snapshot.hudOpacity()), false);
	}

	private void drawPanel(class_332 graphics, HudRect rect, int topColor, int bottomColor, int topBorder, int bottomBorder, MediaSessionSnapshot snapshot) {
		fillVerticalGradient(graphics, rect, topColor, bottomColor, snapshot.hudOpacity());
		drawBorder(graphics, rect, topBorder, bottomBorder, snapshot.hudOpacity());
	}

	/**
	 * A rect with zero or negative size draws nothing, so the layout can omit a button by giving
	 * it an empty rect.
	 */
	private void drawButton(class_332 graphics, class_327 font, HudRect rect, String label, boolean active, MediaSessionSnapshot snapshot, HudThemePalette palette, boolean interactive, float mouseX, float mouseY) {
		if (rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		boolean hovered = interactive && rect.contains(mouseX, mouseY);
		drawButtonShell(graphics, rect, palette, snapshot.hudOpacity(), hovered, active);
		graphics.method_27534(font, class_2561.method_43470(label), rect.centerX(), rect.top() + 4, withOpacity(palette.buttonText(), snapshot.hudOpacity()));
	}

	private void drawButtonShell(class_332 graphics, HudRect rect, HudThemePalette palette, float opacity, boolean hovered, boolean active) {
		// Priority is active, then hovered, then plain, so an active button looks the same whether
		// or not it is hovered.
		int topColor = active ? palette.accentTop() : hovered ? palette.buttonHoverTop() : palette.buttonTop();
		int bottomColor = active ? palette.accentBottom() : hovered ? palette.buttonHoverBottom() : palette.buttonBottom();
		fillVerticalGradient(graphics, rect, topColor, bottomColor, opacity);
		drawBorder(graphics, rect, palette.borderLight(), palette.borderDark(), opacity);
	}

	/**
	 * Draws one 1px band per row, each a blend of the two colors. Example: height 3 gives ratios
	 * 0, 0.5 and 1.
	 */
	private void fillVerticalGradient(class_332 graphics, HudRect rect, int topColor, int bottomColor, float opacity) {
		if (rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		int height = Math.max(1, rect.height());
		for (int row = 0; row < height; row++) {
			// A single-row rect would divide by zero, so it takes the top color.
			float ratio = height == 1 ? 0.0F : row / (float) (height - 1);
			int mixed = mixColor(topColor, bottomColor, ratio);
			graphics.method_25294(rect.left(), rect.top() + row, rect.right(), rect.top() + row + 1, withOpacity(mixed, opacity));
		}
	}

	/**
	 * Four 1px strips inside the rect's edges: light on the top and left, dark on the bottom and
	 * right, for a raised look.
	 */
	private void drawBorder(class_332 graphics, HudRect rect, int lightColor, int darkColor, float opacity) {
		graphics.method_25294(rect.left(), rect.top(), rect.right(), rect.top() + 1, withOpacity(lightColor, opacity));
		graphics.method_25294(rect.left(), rect.bottom() - 1, rect.right(), rect.bottom(), withOpacity(darkColor, opacity));
		graphics.method_25294(rect.left(), rect.top(), rect.left() + 1, rect.bottom(), withOpacity(lightColor, opacity));
		graphics.method_25294(rect.right() - 1, rect.top(), rect.right(), rect.bottom(), withOpacity(darkColor, opacity));
	}

	/**
	 * Linear blend of the RGB channels only. Input alpha is discarded and the result is always
	 * fully opaque, so withOpacity then applies the HUD opacity to 255.
	 */
	private int mixColor(int startColor, int endColor, float ratio) {
		float clamped = Math.max(0.0F, Math.min(1.0F, ratio));
		int startRed = (startColor >>> 16) & 0xFF;
		int startGreen = (startColor >>> 8) & 0xFF;
		int startBlue = startColor & 0xFF;
		int endRed = (endColor >>> 16) & 0xFF;
		int endGreen = (endColor >>> 8) & 0xFF;
		int endBlue = endColor & 0xFF;
		int red = Math.round(startRed + (endRed - startRed) * clamped);
		int green = Math.round(startGreen + (endGreen - startGreen) * clamped);
		int blue = Math.round(startBlue + (endBlue - startBlue) * clamped);
		return 0xFF000000 | (red << 16) | (green << 8) | blue;
	}

	private int withOpacity(int color, float opacity) {
		int alpha = (color >>> 24) & 0xFF;
		// Colors given without an alpha channel count as fully opaque
		if (alpha == 0) {
			alpha = 255;
		}
		// Example: alpha 255 at opacity 0.5 rounds 127.5 to 128; opacities outside 0..1 are
		// clamped to 0..255.
		int adjustedAlpha = Math.max(0, Math.min(255, Math.round(alpha * opacity)));
		return (adjustedAlpha << 24) | (color & 0x00FFFFFF);
	}

	/**
	 * A positive session duration wins over the probe's value; the probe is read only when the
	 * session duration is not positive.
	 */
	private String durationLine(MediaProbeResult probeResult, long positionMillis, long durationMillis) {
		if (probeResult == null && durationMillis <= 0L) {
			return "0:00 / 0:00";
		}
		long duration = durationMillis > 0L ? durationMillis : probeResult.durationMillis();
		return formatTime(positionMillis) + " / " + formatTime(duration);
	}

	private String formatTime(long millis) {
		// Truncates to whole seconds and floors negatives at zero. Example: 125000 ms gives
		// "2:05"; minutes are not wrapped into hours.
		long totalSeconds = Math.max(0L, millis / 1000L);
		long minutes = totalSeconds / 60L;
		long seconds = totalSeconds % 60L;
		return minutes + ":" + String.format("%02d", seconds);
	}

	/**
	 * Keeps the result within maxChars, counting the ellipsis. Example: a 19-character name with
	 * limit 16 keeps 13 characters plus "...".
	 */
	private String trim(String value, int maxChars) {
		if (value.length() <= maxChars) {
			return value;
		}
		return value.substring(0, Math.max(0, maxChars - 3)) + "...";
	}

	/**
	 * Only the video renderers are checked. Each is closed if it implements AutoCloseable, and an
	 * exception from one is ignored so the rest still close.
	 */
	@Override
	public void close() {
		if (normalVideoRenderer instanceof AutoCloseable normalCloseable) {
			try {
				normalCloseable.close();
			} catch (Exception ignored) {
			}
		}
		if (mosaicVideoRenderer instanceof AutoCloseable mosaicCloseable) {
			try {
				mosaicCloseable.close();
			} catch (Exception ignored) {
			}
		}
		if (itemMosaicVideoRenderer instanceof AutoCloseable itemMosaicCloseable) {
			try {
				itemMosaicCloseable.close();
			} catch (Exception ignored) {
			}
		}
	}
}
