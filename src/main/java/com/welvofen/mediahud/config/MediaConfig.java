/*
 * Holds the HUD and playback settings as a flat set of mutable public fields with defaults, in a
 * form where every value is a primitive or a string. Enum choices are stored as constant names and
 * turned back into enums by the read* methods through each enum's fromString, while fromSnapshot
 * goes the other way and fills every field from a session snapshot. Composite values are split
 * into separate fields, and hudLayout and readCustomHudThemeColors put them back together, so each
 * composite field group must be kept in step across both directions.
 */
package com.welvofen.mediahud.config;

import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.HudCustomThemeColors;
import com.welvofen.mediahud.state.HudLayout;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.RenderMode;

public final class MediaConfig {
    public boolean hudVisible = true;
    public int hudX = -1;
    public int hudY = -1;
    public boolean panelExpanded = true;
    public boolean loopEnabled = false;
    public float hudScale = 1.0f;
    public float hudOpacity = 1.0f;
    /**
     * Enum-valued settings such as this one are kept as the constant's name() string, not the enum
     * itself; the matching read* method converts it back.
     */
    public String hudTheme = HudTheme.CLASSIC.name();
    /**
     * The six customTheme* ints mirror the components of HudCustomThemeColors and default to its
     * DEFAULT_* constants.
     */
    public int customThemeGradientPrimary = HudCustomThemeColors.DEFAULT_GRADIENT_PRIMARY;
    public int customThemeGradientSecondary = HudCustomThemeColors.DEFAULT_GRADIENT_SECONDARY;
    public int customThemeMain = HudCustomThemeColors.DEFAULT_MAIN;
    public int customThemeBorder = HudCustomThemeColors.DEFAULT_BORDER;
    public int customThemeButton = HudCustomThemeColors.DEFAULT_BUTTON;
    public int customThemeText = HudCustomThemeColors.DEFAULT_TEXT;
    public int waveformResolution = 5;
    public int videoResolution = 192;
    public int mosaicResolution = 10;
    public int itemMosaicResolution = 18;
    public int volumePercent = 100;
    public String hudViewMode = HudViewMode.FULL.name();
    public String playbackOrder = PlaybackOrder.SEQUENTIAL.name();
    public String filterMode = FilterMode.BOTH.name();
    public String renderMode = RenderMode.WAVEFORM.name();
    public String rootFolderPath = "";
    public String selectedMediaPath = "";

    /**
     * Each call builds a new instance, so a caller can change the returned fields without
     * affecting any other config.
     */
    public static MediaConfig defaults() {
        return new MediaConfig();
    }

    public FilterMode readFilterMode() {
        return FilterMode.fromString(filterMode);
    }

    public PlaybackOrder readPlaybackOrder() {
        return PlaybackOrder.fromString(playbackOrder);
    }

    public HudViewMode readHudViewMode() {
        return HudViewMode.fromString(hudViewMode);
    }

    public HudTheme readHudTheme() {
        return HudTheme.fromString(hudTheme);
    }

    /**
     * The six color ints are passed in constructor order: gradient primary, gradient secondary,
     * main, border, button, text; reordering the arguments would swap colors silently, since all
     * are plain ints.
     */
    public HudCustomThemeColors readCustomHudThemeColors() {
        return new HudCustomThemeColors(
                customThemeGradientPrimary,
                customThemeGradientSecondary,
                customThemeMain,
                customThemeBorder,
                customThemeButton,
                customThemeText
        );
    }

    public RenderMode readRenderMode() {
        return RenderMode.fromString(renderMode);
    }

    /**
     * Only the fields assigned below are carried over from the snapshot; a new snapshot setting
     * needs its own public field, an assignment here and, if it is read back, a matching reader.
     */
    public static MediaConfig fromSnapshot(MediaSessionSnapshot snapshot) {
        MediaConfig config = new MediaConfig();
        config.hudVisible = snapshot.hudVisible();
        // The layout is flattened into hudX, hudY and panelExpanded, which hudLayout recombines.
        config.hudX = snapshot.hudLayout().x();
        config.hudY = snapshot.hudLayout().y();
        config.panelExpanded = snapshot.hudLayout().panelExpanded();
        config.loopEnabled = snapshot.loopEnabled();
        config.hudScale = snapshot.hudScale();
        config.hudOpacity = snapshot.hudOpacity();
        config.hudTheme = snapshot.hudTheme().name();
        config.customThemeGradientPrimary = snapshot.hudCustomThemeColors().gradientPrimary();
        config.customThemeGradientSecondary = snapshot.hudCustomThemeColors().gradientSecondary();
        config.customThemeMain = snapshot.hudCustomThemeColors().main();
        config.customThemeBorder = snapshot.hudCustomThemeColors().border();
        config.customThemeButton = snapshot.hudCustomThemeColors().button();
        config.customThemeText = snapshot.hudCustomThemeColors().text();
        config.waveformResolution = snapshot.waveformResolution();
        config.videoResolution = snapshot.videoResolution();
        config.mosaicResolution = snapshot.mosaicResolution();
        config.itemMosaicResolution = snapshot.itemMosaicResolution();
        config.volumePercent = snapshot.volumePercent();
        config.hudViewMode = snapshot.hudViewMode().name();
        config.playbackOrder = snapshot.playbackOrder().name();
        config.filterMode = snapshot.filterMode().name();
        config.renderMode = snapshot.renderMode().name();
        config.rootFolderPath = snapshot.rootFolderPath();
        MediaItem selectedItem = snapshot.selectedItem();
        // A missing selection is stored as the empty string; otherwise the path is stored in its
        // toString form.
        config.selectedMediaPath = selectedItem == null ? "" : selectedItem.path().toString();
        return config;
    }

    /**
     * A new HudLayout is built on each call from the current field values.
     */
    public HudLayout hudLayout() {
        return new HudLayout(hudX, hudY, panelExpanded);
    }
}
