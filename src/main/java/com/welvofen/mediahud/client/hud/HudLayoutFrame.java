/*
 * Works out where every part of the media HUD sits on screen from a session snapshot and the
 * screen size. create picks a preview width from the current item's aspect ratio, then builds
 * every rectangle in unscaled local units that start at the window's top-left corner, in either a
 * compact or a full arrangement. A side panel can be added to the right. The origin comes from the
 * stored HudLayout, sized by the scaled total, and each public accessor later turns a local
 * rectangle into a screen rectangle by passing that origin and the scale to HudRect.scaled.
 */
package com.welvofen.mediahud.client.hud;

import com.welvofen.mediahud.media.backend.MediaProbeResult;
import com.welvofen.mediahud.state.HudLayout;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record HudLayoutFrame(
        int originX,
        int originY,
        float scale,
        HudViewMode viewMode,
        HudRect localWindow,
        HudRect localHeader,
        HudRect localPreview,
        HudRect localProgress,
        HudRect localTime,
        HudRect localPanel,
        HudRect localToggleButton,
        HudRect localPrevButton,
        HudRect localPlayButton,
        HudRect localStopButton,
        HudRect localNextButton,
        HudRect localShuffleButton,
        HudRect localLoopButton
) {
    /**
     * All sizes below are unscaled local units; the preview column's minimum width equals the
     * default square preview side, so the window never gets narrower than an 84-wide column.
     */
    private static final int DEFAULT_PREVIEW_SIDE = 84;
    private static final int FULL_WINDOW_HEIGHT = 144;
    private static final int COMPACT_WINDOW_HEIGHT = 152;
    private static final int FULL_INFO_WIDTH = 138;
    private static final int FULL_INFO_GAP = 10;
    private static final int OUTER_PADDING = 8;
    private static final int PREVIEW_TOP = 24;
    private static final int PREVIEW_HEIGHT = 84;
    private static final int PREVIEW_COLUMN_MIN_WIDTH = DEFAULT_PREVIEW_SIDE;
    private static final int COMPACT_BUTTON_GAP = 4;
    private static final int FULL_BUTTON_GAP = 6;
    private static final int PANEL_WIDTH = 176;
    private static final int PANEL_GAP = 6;
    private static final int PANEL_LINE_HEIGHT = 11;
    private static final int PANEL_LINE_TOP = 18;

    /**
     * Widths grow with the preview. For audio or no item the preview is 84 wide, so the compact
     * window is 8*2+84=100 wide and the full window is 100+10+138=248 wide.
     */
    public static HudLayoutFrame create(MediaSessionSnapshot snapshot, int screenWidth, int screenHeight) {
        HudViewMode viewMode = snapshot.hudViewMode();
        float scale = snapshot.hudScale();
        boolean panelExpanded = snapshot.hudLayout().panelExpanded();
        int previewWidth = resolvePreviewWidth(snapshot);
        int previewColumnWidth = Math.max(PREVIEW_COLUMN_MIN_WIDTH, previewWidth);
        int baseWindowWidth = viewMode == HudViewMode.COMPACT
                ? OUTER_PADDING * 2 + previewColumnWidth
                : OUTER_PADDING * 2 + previewColumnWidth + FULL_INFO_GAP + FULL_INFO_WIDTH;
        int baseWindowHeight = viewMode == HudViewMode.COMPACT ? COMPACT_WINDOW_HEIGHT : FULL_WINDOW_HEIGHT;
        // The panel is added only to the size used for placement and to its own rectangle, never
        // to the window. An expanded full window is 248+6+176=430 wide, and at scale 1.5 that
        // becomes round(645.0)=645 by round(216.0)=216.
        int totalBaseWidth = baseWindowWidth + (panelExpanded ? PANEL_GAP + PANEL_WIDTH : 0);
        int totalScaledWidth = Math.round(totalBaseWidth * scale);
        int totalScaledHeight = Math.round(baseWindowHeight * scale);
        // The whole scaled block, window plus any panel, is handed to the stored layout so the
        // returned x and y take the panel into account.
        HudLayout resolved = snapshot.hudLayout().resolved(screenWidth, screenHeight, totalScaledWidth, totalScaledHeight);

        // A collapsed panel gets an all-zero rectangle rather than null, so panel() and
        // visiblePanelLines() can still be called.
        HudRect localPanel = panelExpanded
                ? new HudRect(baseWindowWidth + PANEL_GAP, 0, baseWindowWidth + PANEL_GAP + PANEL_WIDTH, baseWindowHeight)
                : new HudRect(0, 0, 0, 0);

        // A narrow preview is centred in its column. A portrait 1080x1920 video gives width 47, so
        // the left edge is 8+(84-47)/2 = 8+18 = 26, using integer division.
        int previewLeft = OUTER_PADDING + ((previewColumnWidth - previewWidth) / 2);
        HudRect previewRect = new HudRect(previewLeft, PREVIEW_TOP, previewLeft + previewWidth, PREVIEW_TOP + PREVIEW_HEIGHT);

        // The compact view stacks progress (y 112-118) and time (y 121-130) under the preview,
        // which ends at y 108. It has four buttons and no shuffle or loop, so those two get zero
        // rectangles.
        if (viewMode == HudViewMode.COMPACT) {
            HudRect controlArea = new HudRect(OUTER_PADDING, PREVIEW_TOP, OUTER_PADDING + previewColumnWidth, PREVIEW_TOP + PREVIEW_HEIGHT);
            // Four buttons span the preview column. With an 84-wide column, the gaps take 12,
            // leaving 72, so each button is 18 wide.
            HudRect[] compactButtons = buildButtonRow(controlArea.left(), controlArea.right(), 132, 148, 4, COMPACT_BUTTON_GAP);
            return new HudLayoutFrame(
                    resolved.x(),
                    resolved.y(),
                    scale,
                    viewMode,
                    new HudRect(0, 0, baseWindowWidth, COMPACT_WINDOW_HEIGHT),
                    new HudRect(2, 2, baseWindowWidth - 2, 18),
                    previewRect,
                    new HudRect(controlArea.left(), 112, controlArea.right(), 118),
                    new HudRect(controlArea.left(), 121, controlArea.right(), 130),
                    localPanel,
                    new HudRect(baseWindowWidth - 18, 4, baseWindowWidth - 6, 14),
                    compactButtons[0],
                    compactButtons[1],
                    compactButtons[2],
                    compactButtons[3],
                    new HudRect(0, 0, 0, 0),
                    new HudRect(0, 0, 0, 0)
            );
        }

        // Six buttons span the whole window inside the padding. At width 248 the span is 232 and
        // the gaps take 30, leaving 202, which gives five 33-wide buttons and a last one of 37
        // ending exactly at 240. The full view has no time rectangle, so it is left as all zeros.
        HudRect[] fullButtons = buildButtonRow(OUTER_PADDING, baseWindowWidth - OUTER_PADDING, 124, 140, 6, FULL_BUTTON_GAP);
        return new HudLayoutFrame(
                resolved.x(),
                resolved.y(),
                scale,
                viewMode,
                new HudRect(0, 0, baseWindowWidth, FULL_WINDOW_HEIGHT),
                new HudRect(2, 2, baseWindowWidth - 2, 18),
                previewRect,
                new HudRect(OUTER_PADDING, 112, baseWindowWidth - OUTER_PADDING, 120),
                new HudRect(0, 0, 0, 0),
                localPanel,
                new HudRect(baseWindowWidth - 18, 4, baseWindowWidth - 6, 14),
                fullButtons[0],
                fullButtons[1],
                fullButtons[2],
                fullButtons[3],
                fullButtons[4],
                fullButtons[5]
        );
    }

    /**
     * Buttons are laid out left to right with equal widths. Any leftover from the integer division
     * goes to the last button so that the row ends at right.
     */
    private static HudRect[] buildButtonRow(int left, int right, int top, int bottom, int count, int gap) {
        HudRect[] buttons = new HudRect[count];
        int totalGap = gap * (count - 1);
        // The floor of count makes each button at least 1 wide even when the span is too small. In
        // that case the row can run past right.
        int availableWidth = Math.max(count, (right - left) - totalGap);
        int buttonWidth = availableWidth / count;
        int remainder = availableWidth % count;
        int cursor = left;
        for (int index = 0; index < count; index++) {
            int width = buttonWidth + (index == count - 1 ? remainder : 0);
            buttons[index] = new HudRect(cursor, top, cursor + width, bottom);
            cursor += width + gap;
        }
        return buttons;
    }

    /**
     * A 1920x1080 video gives round(84*1.7778)=149. The column then widens to 149 and the preview
     * fills it with no centring offset.
     */
    private static int resolvePreviewWidth(MediaSessionSnapshot snapshot) {
        float aspectRatio = resolvePreviewAspectRatio(snapshot);
        return Math.max(24, Math.round(PREVIEW_HEIGHT * aspectRatio));
    }

    /**
     * Sources are tried in order. Anything that is not a video is square. A video uses the live
     * frame size if one is available, then the last probe's size if both sides are positive, and
     * otherwise stays square.
     */
    private static float resolvePreviewAspectRatio(MediaSessionSnapshot snapshot) {
        if (snapshot.currentItem() == null || snapshot.currentItem().type() != MediaType.VIDEO) {
            return 1.0F;
        }
        if (snapshot.videoFrameSnapshot().available()) {
            return clampAspect((float) snapshot.videoFrameSnapshot().width() / snapshot.videoFrameSnapshot().height());
        }
        MediaProbeResult probeResult = snapshot.lastProbeResult();
        if (probeResult != null && probeResult.hasVideo() && probeResult.width() > 0 && probeResult.height() > 0) {
            return clampAspect((float) probeResult.width() / probeResult.height());
        }
        return 1.0F;
    }

    /**
     * Keeps preview widths between round(84*0.45)=38 and round(84*2.4)=202, however extreme the
     * media size.
     */
    private static float clampAspect(float aspectRatio) {
        return Math.max(0.45F, Math.min(2.4F, aspectRatio));
    }

    /**
     * Each accessor leaves the stored local rectangle unchanged and maps it through the frame's
     * origin and scale on every call.
     */
    public HudRect window() {
        return this.localWindow.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect header() {
        return this.localHeader.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect preview() {
        return this.localPreview.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect progress() {
        return this.localProgress.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect time() {
        return this.localTime.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect panel() {
        return this.localPanel.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect toggleButton() {
        return this.localToggleButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect prevButton() {
        return this.localPrevButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect playButton() {
        return this.localPlayButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect stopButton() {
        return this.localStopButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect nextButton() {
        return this.localNextButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect shuffleButton() {
        return this.localShuffleButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect loopButton() {
        return this.localLoopButton.scaled(this.originX, this.originY, this.scale);
    }

    public HudRect localPanelLine(int index) {
        int top = this.localPanel.top() + PANEL_LINE_TOP + index * PANEL_LINE_HEIGHT;
        return new HudRect(this.localPanel.left() + 4, top, this.localPanel.right() - 4, top + PANEL_LINE_HEIGHT);
    }

    public HudRect panelLine(int index) {
        return localPanelLine(index).scaled(this.originX, this.originY, this.scale);
    }

    /**
     * A panel with no width or height, as with the zero rectangle of a collapsed panel, shows no
     * lines. Otherwise at least one line is reported, even if the height leaves no room for it.
     */
    public int visiblePanelLines() {
        if (this.localPanel.width() <= 0 || this.localPanel.height() <= 0) {
            return 0;
        }

        // Reserves 16 units at the bottom. A full window of height 144 leaves 144-18-16=110, which
        // is 10 lines. A compact window of 152 leaves 118, which is also 10 lines after integer
        // division.
        int footerSpace = 16;
        int usableHeight = Math.max(0, this.localPanel.height() - PANEL_LINE_TOP - footerSpace);
        return Math.max(1, usableHeight / PANEL_LINE_HEIGHT);
    }
}
