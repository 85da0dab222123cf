/*
 * Holds the whole media HUD session state as one immutable value: display settings, playback
 * settings, library and selection, the latest probe result, video frame, audio analysis and play
 * position. No instance is ever changed; each with-method builds a new snapshot through copy,
 * replacing one field or a related group and passing every other field through unchanged. Scale,
 * opacity, the resolutions and volume go through the clamp helpers both when initial reads them
 * from the config and when their with-methods set them, so snapshots built those ways keep them in
 * range. MediaSessionStore holds the current snapshot and swaps it whole for the result of such
 * calls.
 */
package com.welvofen.mediahud.state;

import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.media.backend.MediaProbeResult;

/**
 * Component order matters: initial and copy pass arguments by position, so adding, removing or
 * reordering a component means updating both of them and every with-method call to match. The
 * canonical constructor does no checking, so a snapshot built directly with new can hold
 * out-of-range numbers or nulls that the with-methods would have clamped or replaced.
 */
public record MediaSessionSnapshot(
        boolean hudVisible,
        HudLayout hudLayout,
        HudViewMode hudViewMode,
        HudTheme hudTheme,
        HudCustomThemeColors hudCustomThemeColors,
        float hudScale,
        float hudOpacity,
        int waveformResolution,
        int videoResolution,
        int mosaicResolution,
        int itemMosaicResolution,
        int volumePercent,
        FilterMode filterMode,
        PlaybackOrder playbackOrder,
        RenderMode renderMode,
        boolean loopEnabled,
        PlaybackStatus playbackStatus,
        String statusMessage,
        String rootFolderPath,
        LibrarySnapshot librarySnapshot,
        MediaItem currentItem,
        MediaItem selectedItem,
        MediaProbeResult lastProbeResult,
        VideoFrameSnapshot videoFrameSnapshot,
        AudioAnalysisSnapshot analysisSnapshot,
        long positionMillis,
        long durationMillis) {

    /**
     * Builds the starting state from saved config. Display and volume values pass through the same
     * clamps as the with-methods, so a config with hudScale 5.0 starts at 2.0, and a null root
     * folder path becomes an empty string. Runtime playback state is reset: status STOPPED with a
     * hint message, an empty library, no current, selected or probed item, empty frame and
     * analysis snapshots, and position and duration of zero.
     */
    public static MediaSessionSnapshot initial(MediaConfig config) {
        return new MediaSessionSnapshot(
                config.hudVisible,
                config.hudLayout(),
                config.readHudViewMode(),
                config.readHudTheme(),
                config.readCustomHudThemeColors(),
                clampScale(config.hudScale),
                clampOpacity(config.hudOpacity),
                clampWaveformResolution(config.waveformResolution),
                clampVideoResolution(config.videoResolution),
                clampMosaicResolution(config.mosaicResolution),
                clampItemMosaicResolution(config.itemMosaicResolution),
                clampVolumePercent(config.volumePercent),
                config.readFilterMode(),
                config.readPlaybackOrder(),
                config.readRenderMode(),
                config.loopEnabled,
                PlaybackStatus.STOPPED,
                "Use /media ui to drag and inspect the player.",
                config.rootFolderPath == null ? "" : config.rootFolderPath,
                LibrarySnapshot.empty(),
                null,
                null,
                null,
                VideoFrameSnapshot.empty(),
                AudioAnalysisSnapshot.empty(),
                0L,
                0L);
    }

    /**
     * Each with-method returns a new snapshot that differs from this one only in the named field
     * or fields; this instance stays as it was, so callers must keep the return value.
     */
    public MediaSessionSnapshot withHudVisible(boolean value) {
        return copy(value, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withHudLayout(HudLayout value) {
        return copy(hudVisible, value, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withHudViewMode(HudViewMode value) {
        return copy(hudVisible, hudLayout, value, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withHudTheme(HudTheme value) {
        return copy(hudVisible, hudLayout, hudViewMode, value, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * A null argument is replaced by HudCustomThemeColors.defaults(), so this method never stores
     * null here, unlike the other object-valued with-methods, which store null as given.
     */
    public MediaSessionSnapshot withHudCustomThemeColors(HudCustomThemeColors value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, value == null ? HudCustomThemeColors.defaults() : value, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Changes one colour slot by storing the result of withColor on the current custom colours
     * through withHudCustomThemeColors; it dereferences hudCustomThemeColors, so that field must
     * be non-null when this is called.
     */
    public MediaSessionSnapshot withHudThemeColor(HudThemeColorSlot slot, int rgb) {
        return withHudCustomThemeColors(hudCustomThemeColors.withColor(slot, rgb));
    }

    /**
     * Stores the scale through clampScale, so a caller asking for 3.0 gets a snapshot holding 2.0
     * and should read the value back rather than assume it was kept.
     */
    public MediaSessionSnapshot withHudScale(float value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, clampScale(value), hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Opacity is clamped, e.g. 0.0 is stored as 0.2 and 1.5 as 1.0.
     */
    public MediaSessionSnapshot withHudOpacity(float value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, clampOpacity(value), waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Waveform resolution is clamped to 3..8, so 12 is stored as 8 and 0 as 3.
     */
    public MediaSessionSnapshot withWaveformResolution(int value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, clampWaveformResolution(value), videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Video resolution is clamped to 64..2048; 4096 is stored as 2048.
     */
    public MediaSessionSnapshot withVideoResolution(int value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, clampVideoResolution(value), mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Mosaic and item-mosaic resolutions share the 4..160 range but go through separate helpers,
     * so changing one limit leaves the other alone; 200 is stored as 160.
     */
    public MediaSessionSnapshot withMosaicResolution(int value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, clampMosaicResolution(value), itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withItemMosaicResolution(int value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, clampItemMosaicResolution(value), volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Volume is clamped to 0..200, so levels above 100 percent are accepted; -5 is stored as 0 and
     * 250 as 200.
     */
    public MediaSessionSnapshot withVolumePercent(int value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, clampVolumePercent(value), filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * The setters from here through withLoopEnabled store their argument without checks, so a null
     * enum is kept as null.
     */
    public MediaSessionSnapshot withFilterMode(FilterMode value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, value, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withPlaybackOrder(PlaybackOrder value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, value, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withRenderMode(RenderMode value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, value, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    public MediaSessionSnapshot withLoopEnabled(boolean value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, value, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Replaces status and message in one step, so no intermediate snapshot pairs the new status
     * with the old message; items, probe result, position and duration are kept.
     */
    public MediaSessionSnapshot withPlaybackStatus(PlaybackStatus value, String message) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, value, message, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Changes only the message; playbackStatus stays as it is.
     */
    public MediaSessionSnapshot withStatusMessage(String value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, value, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Stores the path as given; unlike initial, it does not turn null into an empty string.
     */
    public MediaSessionSnapshot withRootFolderPath(String value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, value, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Replaces the library listing only; currentItem and selectedItem are left as they were and
     * are not checked against the new library.
     */
    public MediaSessionSnapshot withLibrarySnapshot(LibrarySnapshot value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, value, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Sets currentItem, selectedItem and the status message together; either item may be null.
     * Playback status, lastProbeResult and progress are kept, so the previous probe result stays
     * until withProbeResult replaces it.
     */
    public MediaSessionSnapshot withSelection(MediaItem current, MediaItem selected, String message) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, message, rootFolderPath, librarySnapshot, current, selected, lastProbeResult, videoFrameSnapshot, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Records a probe result together with its message and duration; positionMillis is kept, so
     * with position 30000 the new snapshot still reports 30000 while duration becomes the probed
     * value.
     */
    public MediaSessionSnapshot withProbeResult(MediaProbeResult value, String message, long duration) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, message, rootFolderPath, librarySnapshot, currentItem, selectedItem, value, videoFrameSnapshot, analysisSnapshot, positionMillis, duration);
    }

    /**
     * Swaps in the latest video frame; progress and every other field stay unchanged.
     */
    public MediaSessionSnapshot withVideoFrame(VideoFrameSnapshot value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, value, analysisSnapshot, positionMillis, durationMillis);
    }

    /**
     * Position and duration are stored as given with no clamping, so a negative position or one
     * past the duration is kept as is.
     */
    public MediaSessionSnapshot withProgress(long position, long duration) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, analysisSnapshot, position, duration);
    }

    /**
     * Replaces the audio analysis snapshot and nothing else.
     */
    public MediaSessionSnapshot withAnalysisSnapshot(AudioAnalysisSnapshot value) {
        return copy(hudVisible, hudLayout, hudViewMode, hudTheme, hudCustomThemeColors, hudScale, hudOpacity, waveformResolution, videoResolution, mosaicResolution, itemMosaicResolution, volumePercent, filterMode, playbackOrder, renderMode, loopEnabled, playbackStatus, statusMessage, rootFolderPath, librarySnapshot, currentItem, selectedItem, lastProbeResult, videoFrameSnapshot, value, positionMillis, durationMillis);
    }

    /**
     * Single constructor call behind every with-method. Arguments are positional and several share
     * a type (booleans, floats, ints, Strings, MediaItems, longs), so swapping two of them still
     * compiles. It applies no clamping; range checks happen only in the callers.
     */
    private MediaSessionSnapshot copy(boolean hudVisible, HudLayout hudLayout, HudViewMode hudViewMode, HudTheme hudTheme, HudCustomThemeColors hudCustomThemeColors,
                                      float hudScale, float hudOpacity, int waveformResolution, int videoResolution, int mosaicResolution, int itemMosaicResolution, int volumePercent, FilterMode filterMode,
                                      PlaybackOrder playbackOrder, RenderMode renderMode,
                                      boolean loopEnabled, PlaybackStatus playbackStatus, String statusMessage, String rootFolderPath,
                                      LibrarySnapshot librarySnapshot, MediaItem currentItem, MediaItem selectedItem,
                                      MediaProbeResult lastProbeResult, VideoFrameSnapshot videoFrameSnapshot, AudioAnalysisSnapshot analysisSnapshot, long positionMillis, long durationMillis) {
        return new MediaSessionSnapshot(
                hudVisible,
                hudLayout,
                hudViewMode,
                hudTheme,
                hudCustomThemeColors,
                hudScale,
                hudOpacity,
                waveformResolution,
                videoResolution,
                mosaicResolution,
                itemMosaicResolution,
                volumePercent,
                filterMode,
                playbackOrder,
                renderMode,
                loopEnabled,
                playbackStatus,
                statusMessage,
                rootFolderPath,
                librarySnapshot,
                currentItem,
                selectedItem,
                lastProbeResult,
                videoFrameSnapshot,
                analysisSnapshot,
                positionMillis,
                durationMillis);
    }

    /**
     * Each clamp applies min against the upper bound first, then max against the lower bound: for
     * 3.0 this gives min(2.0, 3.0) = 2.0, then max(0.5, 2.0) = 2.0. A NaN input comes back as NaN,
     * because both Math calls return NaN when either argument is NaN.
     */
    private static float clampScale(float value) {
        return Math.max(0.5f, Math.min(2.0f, value));
    }

    private static float clampOpacity(float value) {
        return Math.max(0.2f, Math.min(1.0f, value));
    }

    private static int clampWaveformResolution(int value) {
        return Math.max(3, Math.min(8, value));
    }

    private static int clampVideoResolution(int value) {
        return Math.max(64, Math.min(2048, value));
    }

    private static int clampMosaicResolution(int value) {
        return Math.max(4, Math.min(160, value));
    }

    private static int clampItemMosaicResolution(int value) {
        return Math.max(4, Math.min(160, value));
    }

    /**
     * The floor of 0 rules out negative volume; the ceiling is 200, not 100.
     */
    private static int clampVolumePercent(int value) {
        return Math.max(0, Math.min(200, value));
    }
}
