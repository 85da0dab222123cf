/*
 * Turns HUD, library and playback requests into updates on a shared session store and drives the
 * media backend. After most user-facing changes it saves the result through a debounced config
 * write. Public methods return a status string; failures go through error(), which also sets ERROR
 * status and clears frame and analysis data. Library scans and playback runs each carry a counter
 * token, so results from an older scan or an older playback are dropped once a newer one starts.
 * Shuffle navigation walks its own bounded path history and cursor, guarded by one lock, before
 * falling back to a random pick.
 */
package com.welvofen.mediahud.client.controller;

import com.welvofen.mediahud.MediaHudMod;
import com.welvofen.mediahud.config.ConfigRepository;
import com.welvofen.mediahud.config.MediaConfig;
import com.welvofen.mediahud.library.MediaLibraryService;
import com.welvofen.mediahud.media.backend.MediaBackend;
import com.welvofen.mediahud.media.backend.MediaProbeResult;
import com.welvofen.mediahud.media.backend.PlaybackEventListener;
import com.welvofen.mediahud.state.AudioAnalysisSnapshot;
import com.welvofen.mediahud.state.FilterMode;
import com.welvofen.mediahud.state.HudCustomThemeColors;
import com.welvofen.mediahud.state.HudLayout;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.HudThemeColorSlot;
import com.welvofen.mediahud.state.HudViewMode;
import com.welvofen.mediahud.state.LibrarySnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.MediaSessionStore;
import com.welvofen.mediahud.state.MediaType;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;
import com.welvofen.mediahud.state.RenderMode;
import com.welvofen.mediahud.state.VideoFrameSnapshot;
import com.welvofen.mediahud.util.PathValidator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class MediaController {
    private final MediaSessionStore store;
    private final ConfigRepository configRepository;
    private final MediaLibraryService libraryService;
    private final MediaBackend mediaBackend;
    /**
     * Incremented once per scheduled scan; a scan's completion is applied only if its token still
     * equals the current value.
     */
    private final AtomicLong scanVersion;
    /**
     * Incremented on each fresh play, on stop and on each loop restart; listeners compare their
     * token with it, so callbacks from a replaced run change nothing.
     */
    private final AtomicLong playbackVersion;
    /**
     * Guards shuffleHistory and shuffleCursor, which recordSelection, resolveShuffleStep and
     * alignShuffleCursor all mutate.
     */
    private final Object shuffleLock;
    /**
     * Paths in visit order, capped at 64 entries by dropping the oldest first.
     */
    private final List<Path> shuffleHistory;
    private final Random random;
    /**
     * Index into shuffleHistory of the current entry, or -1 while no entry has been recorded.
     */
    private int shuffleCursor;

    public MediaController(
            MediaSessionStore store,
            ConfigRepository configRepository,
            MediaLibraryService libraryService,
            MediaBackend mediaBackend
    ) {
        this.store = store;
        this.configRepository = configRepository;
        this.libraryService = libraryService;
        this.mediaBackend = mediaBackend;
        this.scanVersion = new AtomicLong();
        this.playbackVersion = new AtomicLong();
        this.shuffleLock = new Object();
        this.shuffleHistory = new ArrayList<>();
        this.random = new Random();
        // A negative cursor makes recordSelection skip its duplicate check and its forward
        // truncation, so the first selection is always appended.
        this.shuffleCursor = -1;
    }

    public void bootstrap(MediaConfig config) {
        // Saved resolution and volume go to the backend before any selection is restored, so a
        // later play uses them.
        mediaBackend.setVideoPreviewResolution(config.videoResolution);
        mediaBackend.setVolumePercent(config.volumePercent);
        // A null or blank saved path leaves the selection empty; a path that no longer exists or
        // is not a supported media type is dropped without any status change.
        if (config.selectedMediaPath != null && !config.selectedMediaPath.isBlank()) {
            PathValidator.resolveExistingFile(config.selectedMediaPath)
                    .flatMap(MediaItem::fromPath)
                    .ifPresent(item -> {
                        // Both selection arguments receive the restored item.
                        store.update(snapshot -> snapshot.withSelection(item, item, "Loaded saved selection: " + item.displayName()));
                        // The restored item becomes the first shuffle history entry.
                        recordSelection(item);
                    });
        }
        if (config.rootFolderPath != null && !config.rootFolderPath.isBlank()) {
            // refreshLibrary reads the root from the store snapshot rather than from this config;
            // its reply is discarded here, though a blank root still sets ERROR status through
            // error().
            refreshLibrary();
        }
    }

    public MediaSessionStore store() {
        return store;
    }

    public String showHud() {
        store.update(snapshot -> snapshot.withHudVisible(true).withStatusMessage("HUD shown"));
        persist();
        return "Media HUD shown";
    }

    public String hideHud() {
        store.update(snapshot -> snapshot.withHudVisible(false).withStatusMessage("HUD hidden"));
        persist();
        return "Media HUD hidden";
    }

    public String toggleHud() {
        // The flip and the status message both read hudVisible from the same current snapshot, so
        // they always agree.
        MediaSessionSnapshot snapshot = store.update(current ->
                current.withHudVisible(!current.hudVisible()).withStatusMessage(current.hudVisible() ? "HUD hidden" : "HUD shown")
        );
        persist();
        // The reply is read from the snapshot that update returns.
        return snapshot.hudVisible() ? "Media HUD shown" : "Media HUD hidden";
    }

    public String resetHudPosition() {
        // Coordinates of -1 are only stored here, because moveHud clamps to zero or more; the
        // panelExpanded flag is carried over.
        store.update(snapshot -> snapshot
                .withHudLayout(new HudLayout(-1, -1, snapshot.hudLayout().panelExpanded()))
                .withStatusMessage("HUD position reset"));
        persist();
        return "HUD position reset";
    }

    public void moveHud(int x, int y) {
        // Negative coordinates clamp to 0, so (-15, 40) is stored as (0, 40); there is no upper
        // bound here.
        store.update(snapshot -> snapshot.withHudLayout(new HudLayout(Math.max(0, x), Math.max(0, y), snapshot.hudLayout().panelExpanded())));
        persist();
    }

    public void togglePanel() {
        // Only the expanded flag flips; x and y are copied unchanged, including the -1 values left
        // by a reset.
        store.update(snapshot -> snapshot.withHudLayout(new HudLayout(
                snapshot.hudLayout().x(),
                snapshot.hudLayout().y(),
                !snapshot.hudLayout().panelExpanded()
        )));
        persist();
    }

    public String setFilterMode(FilterMode filterMode) {
        store.update(snapshot -> snapshot.withFilterMode(filterMode).withStatusMessage("Filter set to " + filterMode.name().toLowerCase()));
        persist();
        return "Filter set to " + filterMode.name().toLowerCase();
    }

    public String setRenderMode(RenderMode renderMode) {
        store.update(snapshot -> snapshot.withRenderMode(renderMode).withStatusMessage("Mode set to " + displayRenderMode(renderMode)));
        persist();
        return "Render mode set to " + displayRenderMode(renderMode);
    }

    public String setHudScalePercent(int percent) {
        // The percent becomes a scale factor, so 150 gives 1.5f; the value is not range-checked
        // here.
        float scale = percent / 100.0f;
        store.update(snapshot -> snapshot.withHudScale(scale).withStatusMessage("HUD scale set to " + percent + "%"));
        persist();
        return "HUD scale set to " + percent + "%";
    }

    public String setHudTransparencyPercent(int percent) {
        // Transparency is the inverse of opacity: 25 gives 0.75f and 100 gives 0.0f. The percent
        // is not clamped here.
        float opacity = 1.0f - (percent / 100.0f);
        store.update(snapshot -> snapshot.withHudOpacity(opacity).withStatusMessage("HUD transparency set to " + percent + "%"));
        persist();
        return "HUD transparency set to " + percent + "%";
    }

    public String setHudViewMode(HudViewMode hudViewMode) {
        store.update(snapshot -> snapshot.withHudViewMode(hudViewMode)
                .withStatusMessage("HUD mode set to " + hudViewMode.displayName()));
        persist();
        return "HUD mode set to " + hudViewMode.displayName();
    }

    public String setHudTheme(HudTheme hudTheme) {
        store.update(snapshot -> snapshot.withHudTheme(hudTheme).withStatusMessage("HUD theme set to " + hudTheme.displayName()));
        persist();
        return "HUD theme set to " + hudTheme.displayName();
    }

    public String setHudThemeColor(HudThemeColorSlot slot, int rgb) {
        // Masks off the top byte so only 24-bit RGB is stored: 0xFF336699 becomes 0x336699 and is
        // shown as #336699.
        int normalized = rgb & 0xFFFFFF;
        String hex = formatHex(normalized);
        // Setting any slot also switches the theme to CUSTOM in the same update.
        store.update(snapshot -> snapshot
                .withHudTheme(HudTheme.CUSTOM)
                .withHudThemeColor(slot, normalized)
                .withStatusMessage("Custom " + slot.displayName() + " color set to " + hex));
        persist();
        return "Custom " + slot.displayName() + " color set to " + hex;
    }

    public String describeCustomHudThemeColors() {
        return "Custom colors | " + describeCustomHudThemeColors(store.snapshot().hudCustomThemeColors());
    }

    public String setWaveformResolution(int resolution) {
        store.update(snapshot -> snapshot.withWaveformResolution(resolution).withStatusMessage("Waveform resolution set to " + resolution));
        persist();
        return "Waveform resolution set to " + resolution;
    }

    public String setVideoResolution(int resolution) {
        // The backend is told first, as in bootstrap; the store keeps the value for display and
        // persistence.
        mediaBackend.setVideoPreviewResolution(resolution);
        store.update(snapshot -> snapshot.withVideoResolution(resolution).withStatusMessage("Video resolution set to " + resolution + "px"));
        persist();
        return "Video resolution set to " + resolution + "px";
    }

    public String setMosaicResolution(int resolution) {
        store.update(snapshot -> snapshot.withMosaicResolution(resolution).withStatusMessage("Mosaic resolution set to " + resolution));
        persist();
        return "Mosaic resolution set to " + resolution;
    }

    public String setItemMosaicResolution(int resolution) {
        store.update(snapshot -> snapshot.withItemMosaicResolution(resolution).withStatusMessage("Item mosaic resolution set to " + resolution));
        persist();
        return "Item mosaic resolution set to " + resolution;
    }

    public String setVolumePercent(int percent) {
        // The backend volume changes immediately; the store and config only mirror it.
        mediaBackend.setVolumePercent(percent);
        store.update(snapshot -> snapshot.withVolumePercent(percent).withStatusMessage("Volume set to " + percent + "%"));
        persist();
        return "Volume set to " + percent + "%";
    }

    public String setPlaybackOrder(PlaybackOrder playbackOrder) {
        store.update(snapshot -> snapshot.withPlaybackOrder(playbackOrder).withStatusMessage("Playback order set to " + playbackOrder.displayName()));
        // Runs after the update, so store.snapshot() already reports SHUFFLE. The current item is
        // recorded so the first shuffle step starts from it. Any other order leaves the history
        // untouched.
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            seedShuffleHistory(store.snapshot().currentItem());
        }
        persist();
        return "Playback order set to " + playbackOrder.displayName();
    }

    public String setLoopEnabled(boolean enabled) {
        store.update(snapshot -> snapshot.withLoopEnabled(enabled).withStatusMessage(enabled ? "Loop enabled" : "Loop disabled"));
        persist();
        return enabled ? "Loop enabled" : "Loop disabled";
    }

    public String setRootFolder(String rawPath) {
        // Only an existing directory is accepted. The root is stored, the library is marked as
        // scanning and config is saved before the scan starts, so the new root is kept even if the
        // scan later fails.
        Optional<Path> folderPath = PathValidator.resolveExistingDirectory(rawPath);
        if (folderPath.isEmpty()) {
            return error("Folder not found: " + rawPath);
        }
        Path rootFolder = folderPath.get();
        store.update(snapshot -> snapshot
                .withRootFolderPath(rootFolder.toString())
                .withLibrarySnapshot(LibrarySnapshot.scanning(rootFolder))
                .withStatusMessage("Scanning " + rootFolder));
        persist();
        scheduleScan(rootFolder);
        return "Scanning media folder: " + rootFolder;
    }

    public String refreshLibrary() {
        MediaSessionSnapshot snapshot = store.snapshot();
        // Reads the root from the session snapshot; a blank root is reported through error() and
        // no scan is scheduled.
        if (snapshot.rootFolderPath().isBlank()) {
            return error("No root media folder configured");
        }

        Path rootFolder = Path.of(snapshot.rootFolderPath());
        // Unlike setRootFolder, config is not saved here; persist only runs once a scan completes
        // successfully.
        store.update(current -> current
                .withLibrarySnapshot(LibrarySnapshot.scanning(rootFolder))
                .withStatusMessage("Refreshing library..."));
        scheduleScan(rootFolder);
        return "Refreshing library: " + rootFolder;
    }

    public String loadPath(String rawPath) {
        Optional<Path> filePath = PathValidator.resolveExistingFile(rawPath);
        if (filePath.isEmpty()) {
            return error("File not found: " + rawPath);
        }

        Optional<MediaItem> mediaItem = MediaItem.fromPath(filePath.get());
        if (mediaItem.isEmpty()) {
            return error("Unsupported media file: " + filePath.get().getFileName());
        }

        MediaItem item = mediaItem.get();
        // Clears the probe result, frame, progress and analysis. Because lastProbeResult is null
        // afterwards, play() cannot treat this item as the paused track and starts fresh playback.
        // Loading does not start playback.
        store.update(snapshot -> snapshot
                .withSelection(item, item, "Loaded " + item.displayName())
                .withProbeResult(null, "Loaded " + item.displayName(), 0L)
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withProgress(0L, 0L)
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        recordSelection(item);
        persist();
        return "Selected media: " + item.displayName();
    }

    public String play() {
        // With no current item, ensureSelection may pick the first item in the filtered library;
        // if nothing is available, currentItem stays null and the error below is returned.
        MediaSessionSnapshot snapshot = ensureSelection();
        MediaItem item = snapshot.currentItem();
        if (item == null) {
            return error("No media selected");
        }

        // lastProbeResult is set by onPlaybackStarted and by probePath, so a paused backend is
        // resumed only when the last probed or started path matches the current item. Otherwise a
        // new playback begins.
        boolean samePausedTrack = snapshot.lastProbeResult() != null
                && snapshot.lastProbeResult().path().equals(item.path());

        if (mediaBackend.isPaused() && samePausedTrack) {
            if (!mediaBackend.resume()) {
                return error("Unable to resume playback");
            }

            // Resuming does not change playbackVersion, so the listener of the paused run stays
            // live and keeps reporting progress.
            store.update(current -> current.withPlaybackStatus(PlaybackStatus.PLAYING, "Resumed " + current.currentItem().displayName()));
            return "Resumed " + item.displayName();
        }

        // The new token makes every listener from earlier runs stale before the backend starts
        // this one.
        long token = playbackVersion.incrementAndGet();
        store.update(current -> current
                .withPlaybackStatus(PlaybackStatus.LOADING, "Starting " + item.displayName() + "...")
                .withVideoFrame(item.type() == MediaType.VIDEO ? VideoFrameSnapshot.empty() : current.videoFrameSnapshot())
                .withProgress(0L, current.durationMillis())
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        mediaBackend.play(item, listenerFor(token));
        return "Starting playback: " + item.displayName();
    }

    public String pause() {
        // The backend's false reply is reported as nothing playing. The token is left alone so the
        // run can be resumed through play().
        if (!mediaBackend.pause()) {
            return error("Nothing is currently playing");
        }
        store.update(snapshot -> snapshot.withPlaybackStatus(PlaybackStatus.PAUSED, "Playback paused"));
        return "Playback paused";
    }

    public String stop() {
        stopPlayback("Playback stopped");
        return "Playback stopped";
    }

    public void stopOnWorldExit() {
        stopPlayback("Playback stopped after leaving world");
    }

    private void stopPlayback(String statusMessage) {
        // The token is bumped before the backend stop, so any event the stopping run still emits
        // is ignored.
        playbackVersion.incrementAndGet();
        mediaBackend.stop();
        store.update(snapshot -> snapshot
                .withPlaybackStatus(PlaybackStatus.STOPPED, statusMessage)
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withProgress(0L, snapshot.durationMillis())
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
    }

    public String next() {
        // Shuffle walks the history and random picks; any other order steps through the filtered
        // list by position.
        if (store.snapshot().playbackOrder() == PlaybackOrder.SHUFFLE) {
            return selectShuffleNext(true);
        }
        return selectRelative(1, true);
    }

    public String previous() {
        if (store.snapshot().playbackOrder() == PlaybackOrder.SHUFFLE) {
            return selectShufflePrevious(true);
        }
        return selectRelative(-1, true);
    }

    public String seekSeconds(int seconds) {
        // The multiplication is done in long, so large second counts cannot overflow int; negative
        // input seeks to 0.
        long targetMillis = Math.max(0L, seconds * 1000L);
        return seekToMillis(targetMillis, "Seeked to " + seconds + "s");
    }

    public String seekToRatio(double ratio) {
        MediaSessionSnapshot snapshot = store.snapshot();
        long duration = snapshot.durationMillis();
        if (duration <= 0L) {
            return error("Cannot seek because the track duration is not known yet");
        }

        // The ratio is clamped to [0, 1]: with a 200000 ms duration, 0.25 seeks to 50000 ms and
        // the message shows 50s.
        long targetMillis = Math.round(duration * Math.max(0.0D, Math.min(1.0D, ratio)));
        return seekToMillis(targetMillis, "Seeked to " + formatSeconds(targetMillis) + "s");
    }

    public String probePath(String rawPath) {
        Optional<Path> filePath = PathValidator.resolveExistingFile(rawPath);
        if (filePath.isEmpty()) {
            return error("File not found: " + rawPath);
        }

        Path path = filePath.get();
        store.update(snapshot -> snapshot.withStatusMessage("Probing media backend for " + path.getFileName() + "..."));

        // The callback runs whenever the probe completes. A failure logs and sets ERROR; success
        // stores the result as lastProbeResult whatever is playing, since probes carry no playback
        // token.
        mediaBackend.probe(path).whenComplete((result, throwable) -> {
            if (throwable != null) {
                MediaHudMod.LOGGER.error("Probe failed for {}", path, throwable);
                store.update(snapshot -> snapshot.withPlaybackStatus(PlaybackStatus.ERROR, "Probe failed: " + path.getFileName()));
                return;
            }
            applyProbeResult(result);
        });
        return "Probing media backend: " + path;
    }

    public String selectItem(MediaItem item, boolean autoplay) {
        // Unlike loadPath this keeps lastProbeResult, so with autoplay a paused backend on this
        // same item resumes instead of restarting.
        store.update(current -> current
                .withSelection(item, item, "Selected " + item.displayName())
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withProgress(0L, 0L)
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        recordSelection(item);
        persist();
        if (autoplay) {
            return play();
        }
        return "Selected " + item.displayName();
    }

    // Each listener is bound to a playback token; events from superseded playbacks are ignored.
    private PlaybackEventListener listenerFor(long token) {
        return new PlaybackEventListener() {
            @Override
            public void onPlaybackStarted(MediaItem item, MediaProbeResult probeResult) {
                if (token != playbackVersion.get()) {
                    return;
                }
                // Stores the probed duration as lastProbeResult and may switch the render mode
                // away from audio-only visuals for a real video stream.
                store.update(snapshot -> snapshot
                        .withSelection(item, item, "Playing " + item.displayName())
                        .withRenderMode(resolvePlaybackRenderMode(snapshot.renderMode(), item, probeResult))
                        .withPlaybackStatus(PlaybackStatus.PLAYING, "Playing " + item.displayName())
                        .withProbeResult(probeResult, "Playing " + item.displayName(), probeResult.durationMillis())
                        .withVideoFrame(probeResult.hasVideo() ? VideoFrameSnapshot.empty() : snapshot.videoFrameSnapshot())
                        .withProgress(0L, probeResult.durationMillis())
                        .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            }

            @Override
            public void onPlaybackProgress(MediaItem item, long positionMillis, long durationMillis, AudioAnalysisSnapshot analysisSnapshot) {
                if (token != playbackVersion.get()) {
                    return;
                }
                // Each progress tick reapplies the selection and PLAYING status with its own
                // message, so a message set meanwhile, such as a seek result, is replaced on the
                // next tick.
                store.update(snapshot -> snapshot
                        .withSelection(item, item, "Playing " + item.displayName())
                        .withPlaybackStatus(PlaybackStatus.PLAYING, "Playing " + item.displayName())
                        .withProgress(positionMillis, durationMillis)
                        .withAnalysisSnapshot(analysisSnapshot));
            }

            @Override
            public void onVideoFrame(MediaItem item, VideoFrameSnapshot videoFrameSnapshot) {
                if (token != playbackVersion.get()) {
                    return;
                }
                // Re-asserts the selection along with the frame so the item shown always matches
                // the frame.
                store.update(snapshot -> snapshot.withSelection(item, item, "Playing " + item.displayName()).withVideoFrame(videoFrameSnapshot));
            }

            @Override
            public void onPlaybackCompleted(MediaItem item) {
                if (token != playbackVersion.get()) {
                    return;
                }
                // Loop mode replays the same item instead of advancing.
                if (store.snapshot().loopEnabled()) {
                    // incrementAndGet gives the restart a new token, which makes this listener
                    // stale for any later events.
                    mediaBackend.play(item, listenerFor(playbackVersion.incrementAndGet()));
                    return;
                }
                // Only reached when loop is off; the completed item, not the store's current item,
                // is the starting point.
                autoAdvanceAfterCompletion(item);
            }

            @Override
            public void onPlaybackError(MediaItem item, String message, Throwable throwable) {
                if (token != playbackVersion.get()) {
                    return;
                }
                MediaHudMod.LOGGER.error("Playback failed for {}", item.path(), throwable);
                store.update(snapshot -> snapshot
                        .withPlaybackStatus(PlaybackStatus.ERROR, message)
                        .withVideoFrame(VideoFrameSnapshot.empty())
                        .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            }
        };
    }

    private void autoAdvanceAfterCompletion(MediaItem item) {
        if (store.snapshot().playbackOrder() == PlaybackOrder.SHUFFLE) {
            // If nothing is current, ensureSelection may first select the first filtered item.
            MediaSessionSnapshot snapshot = ensureSelection();
            List<MediaItem> candidates = filteredItems(snapshot);
            MediaItem nextItem = resolveShuffleStep(item, candidates, 1);
            // A null step or a step that lands on the same path ends playback. With one candidate,
            // chooseRandomCandidate returns that candidate, so a single-item list stops here
            // instead of repeating.
            if (nextItem == null || nextItem.path().equals(item.path())) {
                store.update(current -> current
                        .withPlaybackStatus(PlaybackStatus.STOPPED, "Playback completed")
                        .withVideoFrame(VideoFrameSnapshot.empty())
                        .withProgress(0L, current.durationMillis())
                        .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
                return;
            }
            // resolveShuffleStep already recorded this item, so recordSelection is not called.
            store.update(current -> current
                    .withSelection(nextItem, nextItem, "Queued " + nextItem.displayName())
                    .withVideoFrame(VideoFrameSnapshot.empty())
                    .withProgress(0L, 0L)
                    .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            // lastProbeResult still points at the finished item, so play() starts a fresh run for
            // the new one.
            play();
            return;
        }

        List<MediaItem> candidates = filteredItems(store.snapshot());
        if (candidates.isEmpty()) {
            store.update(snapshot -> snapshot
                    .withPlaybackStatus(PlaybackStatus.STOPPED, "Playback completed")
                    .withVideoFrame(VideoFrameSnapshot.empty())
                    .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            return;
        }

        // Stops when the finished item has left the filtered list or is the only candidate.
        int currentIndex = indexOf(item, candidates);
        if (currentIndex < 0 || candidates.size() == 1) {
            store.update(snapshot -> snapshot
                    .withPlaybackStatus(PlaybackStatus.STOPPED, "Playback completed")
                    .withVideoFrame(VideoFrameSnapshot.empty())
                    .withProgress(0L, snapshot.durationMillis())
                    .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
            return;
        }

        // floorMod wraps past the end: with 3 candidates and the finished item at index 2,
        // playback continues at index 0.
        MediaItem nextItem = candidates.get(Math.floorMod(currentIndex + 1, candidates.size()));
        store.update(snapshot -> snapshot
                .withSelection(nextItem, nextItem, "Queued " + nextItem.displayName())
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        recordSelection(nextItem);
        play();
    }

    private void applyProbeResult(MediaProbeResult result) {
        // Builds the feature list from the probe flags: audio-only gives "audio " trimmed to
        // "audio", both give "audio video", neither gives an empty pair of brackets.
        String features = (result.hasAudio() ? "audio " : "") + (result.hasVideo() ? "video" : "");
        String message = "Probe OK: " + result.path().getFileName() + " [" + features.trim() + "]";
        store.update(snapshot -> snapshot
                .withProbeResult(result, message, result.durationMillis())
                .withStatusMessage(message));
    }

    private void scheduleScan(Path rootFolder) {
        // The token is taken before the scan starts, so a later scan started meanwhile makes this
        // result stale.
        long token = scanVersion.incrementAndGet();
        libraryService.scan(rootFolder).whenComplete((librarySnapshot, throwable) -> {
            if (token != scanVersion.get()) {
                return;
            }

            if (throwable != null) {
                MediaHudMod.LOGGER.error("Library scan failed for {}", rootFolder, throwable);
                // The scanning snapshot supplies the root path and node for an empty library that
                // carries the failure message.
                LibrarySnapshot failed = LibrarySnapshot.scanning(rootFolder);
                store.update(snapshot -> snapshot
                        .withLibrarySnapshot(new LibrarySnapshot(failed.rootFolderPath(), failed.rootNode(), List.of(), 0, 0, false, "Library scan failed"))
                        .withPlaybackStatus(PlaybackStatus.ERROR, "Library scan failed"));
                return;
            }

            // The selection is checked against the new items in the same update, so nothing
            // observes a library that lacks the selected file while the selection still points at
            // it.
            store.update(snapshot -> syncSelection(snapshot.withLibrarySnapshot(librarySnapshot).withStatusMessage(librarySnapshot.statusLine()), librarySnapshot));
            persist();
        });
    }

    private MediaSessionSnapshot syncSelection(MediaSessionSnapshot snapshot, LibrarySnapshot librarySnapshot) {
        // Only selectedItem is checked; when it is gone both selection arguments are set to null.
        MediaItem selected = snapshot.selectedItem();
        if (selected == null) {
            return snapshot;
        }

        // Matches by path, so an item rebuilt by the rescan still counts as present.
        boolean stillPresent = librarySnapshot.allItems().stream().anyMatch(item -> item.path().equals(selected.path()));
        if (stillPresent) {
            return snapshot;
        }

        return snapshot.withSelection(null, null, "Selection cleared because the file is no longer in the library");
    }

    /**
     * Returns the snapshot from update after picking the first filtered candidate, or the
     * unchanged snapshot when the filtered list is empty, so callers must still check currentItem.
     */
    private MediaSessionSnapshot ensureSelection() {
        MediaSessionSnapshot snapshot = store.snapshot();
        if (snapshot.currentItem() != null) {
            return snapshot;
        }

        List<MediaItem> candidates = filteredItems(snapshot);
        if (candidates.isEmpty()) {
            return snapshot;
        }

        MediaItem first = candidates.getFirst();
        MediaSessionSnapshot updated = store.update(current -> current.withSelection(first, first, "Selected " + first.displayName()));
        recordSelection(first);
        persist();
        return updated;
    }

    private String selectRelative(int delta, boolean autoplay) {
        MediaSessionSnapshot snapshot = ensureSelection();
        List<MediaItem> candidates = filteredItems(snapshot);
        if (candidates.isEmpty()) {
            return error("No media available in the current filter");
        }

        int currentIndex = indexOf(snapshot.currentItem(), candidates);
        // A current item missing from the filtered list jumps to index 0 whatever the delta;
        // otherwise floorMod wraps, so with 4 items at index 0 a delta of -1 gives index 3.
        int nextIndex = currentIndex < 0 ? 0 : Math.floorMod(currentIndex + delta, candidates.size());
        MediaItem nextItem = candidates.get(nextIndex);
        store.update(current -> current
                .withSelection(nextItem, nextItem, "Selected " + nextItem.displayName())
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        recordSelection(nextItem);
        persist();
        // Playback restarts only if the backend is already playing or paused; otherwise the change
        // is only a selection.
        if (autoplay && (mediaBackend.isPlaying() || mediaBackend.isPaused())) {
            return play();
        }
        return "Selected " + nextItem.displayName();
    }

    private String selectShuffleNext(boolean autoplay) {
        MediaSessionSnapshot snapshot = ensureSelection();
        List<MediaItem> candidates = filteredItems(snapshot);
        if (candidates.isEmpty()) {
            return error("No media available in the current filter");
        }

        // May return an item replayed from history or a new random pick; null means no item could
        // be produced.
        MediaItem nextItem = resolveShuffleStep(snapshot.currentItem(), candidates, 1);
        if (nextItem == null) {
            return error("No additional shuffled item available");
        }

        return applySelectedItem(nextItem, autoplay, "Selected " + nextItem.displayName());
    }

    private String selectShufflePrevious(boolean autoplay) {
        MediaSessionSnapshot snapshot = ensureSelection();
        List<MediaItem> candidates = filteredItems(snapshot);
        if (candidates.isEmpty()) {
            return error("No media available in the current filter");
        }

        // Walks only backward through history; there is no random fallback, so the start of
        // history returns null.
        MediaItem previousItem = resolveShuffleStep(snapshot.currentItem(), candidates, -1);
        if (previousItem == null) {
            return error("No earlier shuffled item available");
        }

        return applySelectedItem(previousItem, autoplay, "Selected " + previousItem.displayName());
    }

    private String applySelectedItem(MediaItem item, boolean autoplay, String statusMessage) {
        // The shuffle history is not touched here because resolveShuffleStep has already moved the
        // cursor onto this item.
        store.update(current -> current
                .withSelection(item, item, statusMessage)
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withProgress(0L, 0L)
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        persist();
        if (autoplay && (mediaBackend.isPlaying() || mediaBackend.isPaused())) {
            return play();
        }
        return statusMessage;
    }

    private String seekToMillis(long targetMillis, String statusMessage) {
        // The duration is read before the seek, so the stored position uses the value known when
        // the seek was requested.
        MediaSessionSnapshot snapshot = store.snapshot();
        if (!mediaBackend.seek(targetMillis)) {
            return error("Seek is only available while audio is actively loaded");
        }

        long duration = snapshot.durationMillis();
        // Clamps to the known duration: a 250000 ms target with a 200000 ms duration stores
        // 200000; an unknown duration of 0 keeps the target.
        long resolvedPosition = Math.min(targetMillis, duration > 0L ? duration : targetMillis);
        store.update(current -> current
                .withProgress(resolvedPosition, duration)
                .withStatusMessage(statusMessage));
        return statusMessage;
    }

    private long formatSeconds(long millis) {
        // Integer division truncates, so 50999 ms reads as 50 seconds.
        return Math.max(0L, millis / 1000L);
    }

    private List<MediaItem> filteredItems(MediaSessionSnapshot snapshot) {
        // Builds a new list on each call, in the library's allItems order, keeping only types the
        // current filter accepts.
        return snapshot.librarySnapshot().allItems().stream()
                .filter(item -> snapshot.filterMode().accepts(item.type()))
                .collect(Collectors.toList());
    }

    private int indexOf(MediaItem item, List<MediaItem> candidates) {
        // A null item, like an item missing from the list, gives -1; equality is by path.
        if (item == null) {
            return -1;
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (candidates.get(i).path().equals(item.path())) {
                return i;
            }
        }
        return -1;
    }

    private void seedShuffleHistory(MediaItem currentItem) {
        if (currentItem == null) {
            return;
        }
        recordSelection(currentItem);
    }

    // Appends to the shuffle history, discarding any forward entries and keeping at most 64 paths.
    private void recordSelection(MediaItem item) {
        // Null items leave the history and cursor unchanged.
        if (item == null) {
            return;
        }

        synchronized (shuffleLock) {
            // Reselecting the path under the cursor is a no-op, so repeated selections do not
            // create duplicate neighbours.
            if (shuffleCursor >= 0
                    && shuffleCursor < shuffleHistory.size()
                    && shuffleHistory.get(shuffleCursor).equals(item.path())) {
                return;
            }

            // Selecting after stepping back drops the forward branch: history [A, B, C] with
            // cursor 0, then selecting D, gives [A, D] with cursor 1.
            if (shuffleCursor >= 0 && shuffleCursor < shuffleHistory.size() - 1) {
                shuffleHistory.subList(shuffleCursor + 1, shuffleHistory.size()).clear();
            }

            shuffleHistory.add(item.path());
            // A 65th entry removes the oldest, leaving 64 entries and the cursor at index 63.
            if (shuffleHistory.size() > 64) {
                shuffleHistory.removeFirst();
            }
            shuffleCursor = shuffleHistory.size() - 1;
        }
    }

    private MediaItem resolveShuffleStep(MediaItem currentItem, List<MediaItem> candidates, int direction) {
        synchronized (shuffleLock) {
            if (currentItem != null) {
                // Aligning first makes the cursor follow the item actually current, even if it was
                // selected outside shuffle navigation.
                alignShuffleCursor(currentItem.path());
            }

            if (direction < 0) {
                if (shuffleCursor <= 0) {
                    return null;
                }

                // Stepping back skips history paths absent from the current filtered list and
                // stops on the nearest one still present.
                for (int cursor = shuffleCursor - 1; cursor >= 0; cursor--) {
                    MediaItem candidate = findByPath(candidates, shuffleHistory.get(cursor));
                    if (candidate != null) {
                        shuffleCursor = cursor;
                        return candidate;
                    }
                }
                return null;
            }

            // Stepping forward replays earlier forward history first: history [A, B, C] with
            // cursor 0 returns B, if B is still a candidate, without a random draw.
            for (int cursor = shuffleCursor + 1; cursor < shuffleHistory.size(); cursor++) {
                MediaItem candidate = findByPath(candidates, shuffleHistory.get(cursor));
                if (candidate != null) {
                    shuffleCursor = cursor;
                    return candidate;
                }
            }

            MediaItem chosen = chooseRandomCandidate(currentItem, candidates);
            if (chosen == null) {
                return null;
            }

            // Forward entries left at this point matched no candidate, so they are dropped before
            // the random pick is appended.
            if (shuffleCursor >= 0 && shuffleCursor < shuffleHistory.size() - 1) {
                shuffleHistory.subList(shuffleCursor + 1, shuffleHistory.size()).clear();
            }
            shuffleHistory.add(chosen.path());
            if (shuffleHistory.size() > 64) {
                shuffleHistory.removeFirst();
            }
            shuffleCursor = shuffleHistory.size() - 1;
            return chosen;
        }
    }

    private void alignShuffleCursor(Path path) {
        if (path == null) {
            return;
        }

        // Searching from the newest entry makes the most recent occurrence of a repeated path win.
        for (int index = shuffleHistory.size() - 1; index >= 0; index--) {
            if (shuffleHistory.get(index).equals(path)) {
                shuffleCursor = index;
                return;
            }
        }

        // An unknown path is appended without dropping forward entries: [A, B, C] with cursor 1
        // and path X gives [A, B, C, X] with cursor 3.
        shuffleHistory.add(path);
        if (shuffleHistory.size() > 64) {
            shuffleHistory.removeFirst();
        }
        shuffleCursor = shuffleHistory.size() - 1;
    }

    private MediaItem chooseRandomCandidate(MediaItem currentItem, List<MediaItem> candidates) {
        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }

        Path currentPath = currentItem == null ? null : currentItem.path();
        // Up to six random draws try to avoid repeating the current path.
        for (int attempt = 0; attempt < 6; attempt++) {
            MediaItem candidate = candidates.get(random.nextInt(candidates.size()));
            if (currentPath == null || !candidate.path().equals(currentPath)) {
                return candidate;
            }
        }

        // If every draw hit the current path, the first other candidate in list order is used.
        for (MediaItem candidate : candidates) {
            if (currentPath == null || !candidate.path().equals(currentPath)) {
                return candidate;
            }
        }

        // Reached only when every candidate shares the current path.
        return candidates.getFirst();
    }

    private MediaItem findByPath(List<MediaItem> candidates, Path path) {
        for (MediaItem candidate : candidates) {
            if (candidate.path().equals(path)) {
                return candidate;
            }
        }
        return null;
    }

    private String error(String message) {
        // Every failure also switches to ERROR status and clears the frame and analysis data,
        // whatever operation failed.
        store.update(snapshot -> snapshot
                .withPlaybackStatus(PlaybackStatus.ERROR, message)
                .withVideoFrame(VideoFrameSnapshot.empty())
                .withAnalysisSnapshot(AudioAnalysisSnapshot.empty()));
        return message;
    }

    private RenderMode resolvePlaybackRenderMode(RenderMode currentMode, MediaItem item, MediaProbeResult probeResult) {
        // Only a video item whose probe found a video stream leaves WAVEFORM or DANCE, switching
        // to NORMAL; every other case keeps the current mode.
        if (item.type() == MediaType.VIDEO
                && probeResult.hasVideo()
                && (currentMode == RenderMode.WAVEFORM || currentMode == RenderMode.DANCE)) {
            return RenderMode.NORMAL;
        }
        return currentMode;
    }

    private void persist() {
        // Builds the config from the latest store snapshot, so one debounced save covers all
        // fields changed so far.
        configRepository.saveDebounced(MediaConfig.fromSnapshot(store.snapshot()));
    }

    private String displayRenderMode(RenderMode renderMode) {
        // An enum name such as ABC_DEF is displayed as abc def.
        return renderMode.name().toLowerCase().replace('_', ' ');
    }

    private String describeCustomHudThemeColors(HudCustomThemeColors colors) {
        return "gradientprimary " + formatHex(colors.gradientPrimary())
                + " | gradientsecondary " + formatHex(colors.gradientSecondary())
                + " | main " + formatHex(colors.main())
                + " | border " + formatHex(colors.border())
                + " | button " + formatHex(colors.button())
                + " | text " + formatHex(colors.text());
    }

    private String formatHex(int rgb) {
        // Masking again keeps the output at six digits for negative input: -1 prints as #FFFFFF.
        return String.format("#%06X", rgb & 0xFFFFFF);
    }
}
