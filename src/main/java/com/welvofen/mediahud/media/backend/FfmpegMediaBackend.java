/*
 * Plays one media file at a time through FFmpeg (via JavaCV) and Java Sound, and probes files for
 * stream info on a single daemon thread. Each play or seek creates a PlaybackWorker. Its
 * coordinator thread probes the file, starts separate audio and video decoder threads, each with
 * its own grabber, and reports progress every 50 ms until both streams finish or a stop arrives.
 * Audio writes 16-bit little-endian PCM to a line and anchors the shared PlaybackTimeline on its
 * first chunk. Video waits on that timeline, skips late frames, downscales each frame and hands
 * ABGR pixels to the listener. The backend's synchronized methods guard currentWorker, and the
 * worker threads coordinate through atomics and pauseMonitor.
 */
package com.welvofen.mediahud.media.backend;

import com.welvofen.mediahud.state.AudioAnalysisSnapshot;
import com.welvofen.mediahud.state.MediaItem;
import com.welvofen.mediahud.state.VideoFrameSnapshot;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

public final class FfmpegMediaBackend implements MediaBackend {

    /**
     * Period of the coordinator's progress callbacks; awaitUnpaused waits half of it (25 ms) per
     * wait so it rechecks the flags even without a notify.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 50L;
    /**
     * Longest single park in the video wait loop, so a stop or pause is noticed within about 2 ms.
     */
    private static final long VIDEO_PARK_SLICE_NANOS = 2_000_000L;
    /**
     * A frame whose timestamp is more than 125 ms behind the timeline position is skipped instead
     * of shown.
     */
    private static final long VIDEO_FRAME_DROP_TOLERANCE_MICROS = 125_000L;
    /**
     * Default longest side of preview frames; the setter keeps any value within 64..2048.
     */
    private static final int DEFAULT_VIDEO_PREVIEW_RESOLUTION = 384;

    /**
     * One thread, so probes run one at a time in submission order; it is a daemon thread and does
     * not keep the JVM alive.
     */
    private final ExecutorService probeExecutor = Executors.newSingleThreadExecutor(new ProbeThreadFactory());
    /**
     * Volatile because decoder threads read it without the backend lock; downscale reads it once
     * per frame.
     */
    private volatile int videoPreviewResolution = DEFAULT_VIDEO_PREVIEW_RESOLUTION;
    /**
     * Read by applyVolume once per audio chunk, so a change takes effect on the next chunk.
     */
    private volatile float volumeMultiplier = 1.0f;
    /**
     * Guarded by this backend's monitor; a worker removes itself through clearWorker only while it
     * is still the current one.
     */
    private PlaybackWorker currentWorker;

    @Override
    public CompletableFuture<MediaProbeResult> probe(Path path) {
        // A probe failure completes the future exceptionally with the IllegalStateException from
        // probeBlocking as the cause.
        return CompletableFuture.supplyAsync(() -> probeBlocking(path), probeExecutor);
    }

    @Override
    public synchronized void play(MediaItem item, PlaybackEventListener listener) {
        // requestStop only flags and interrupts, so the old threads may still be winding down
        // while the new worker starts.
        stopCurrentWorker();
        // Fresh playback starts at offset 0, emits the start event and is not paused.
        PlaybackWorker worker = new PlaybackWorker(item, listener, 0L, true, false);
        this.currentWorker = worker;
        worker.start();
    }

    @Override
    public synchronized boolean pause() {
        return currentWorker != null && currentWorker.pause();
    }

    @Override
    public synchronized boolean resume() {
        return currentWorker != null && currentWorker.resume();
    }

    @Override
    public synchronized boolean seek(long positionMillis) {
        if (currentWorker == null) {
            return false;
        }

        // Negative positions become 0; for example 1500 ms becomes 1_500_000 µs.
        long seekMicros = Math.max(0L, positionMillis) * 1000L;
        MediaItem item = currentWorker.item;
        PlaybackEventListener listener = currentWorker.listener;
        boolean wasPaused = currentWorker.isPaused();

        currentWorker.requestStop();
        // The listener gets an empty frame right away, before the restarted worker decodes its
        // first picture.
        listener.onVideoFrame(item, VideoFrameSnapshot.empty());

        // The restart reprobes the file, sends no start event and keeps the old pause state, so
        // seeking while paused stays paused.
        PlaybackWorker restartedWorker = new PlaybackWorker(item, listener, seekMicros, false, wasPaused);
        this.currentWorker = restartedWorker;
        restartedWorker.start();
        return true;
    }

    @Override
    public synchronized boolean isPlaying() {
        // Needs the coordinator thread alive: a worker that has ended but is not yet cleared
        // reports neither playing nor paused.
        return currentWorker != null && currentWorker.isAlive() && !currentWorker.isPaused();
    }

    @Override
    public synchronized boolean isPaused() {
        return currentWorker != null && currentWorker.isAlive() && currentWorker.isPaused();
    }

    @Override
    public void setVideoPreviewResolution(int maxDimension) {
        // For example, 5000 becomes 2048 and 10 becomes 64.
        this.videoPreviewResolution = clampVideoPreviewResolution(maxDimension);
    }

    @Override
    public void setVolumePercent(int percent) {
        // For example, 150 gives a multiplier of 1.5, and 250 is clamped to 200, which gives 2.0.
        this.volumeMultiplier = clampVolumePercent(percent) / 100.0f;
    }

    @Override
    public synchronized void stop() {
        stopCurrentWorker();
    }

    @Override
    public synchronized void shutdown() {
        stopCurrentWorker();
        probeExecutor.shutdownNow();
    }

    private synchronized void clearWorker(PlaybackWorker worker) {
        // Compares by identity, so an old worker that finishes after a seek replaced it cannot
        // null out its replacement.
        if (currentWorker == worker) {
            currentWorker = null;
        }
    }

    private synchronized void stopCurrentWorker() {
        if (currentWorker == null) {
            return;
        }
        currentWorker.requestStop();
        currentWorker = null;
    }

    /**
     * Opens a grabber only to read stream info; try-with-resources closes it. Both probe() and
     * each worker's run use it.
     */
    private MediaProbeResult probeBlocking(Path path) {
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path.toFile())) {
            grabber.start();
            return createProbeResult(path, grabber);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to probe media file: " + path, exception);
        }
    }

    private static MediaProbeResult createProbeResult(Path path, FFmpegFrameGrabber grabber) {
        // Video counts only when both dimensions are positive; audio counts only with at least one
        // channel.
        boolean hasVideo = grabber.getImageWidth() > 0 && grabber.getImageHeight() > 0;
        boolean hasAudio = grabber.getAudioChannels() > 0;
        // getLengthInTime is in microseconds, so dividing by 1000 gives milliseconds; a negative
        // length becomes 0.
        long durationMillis = Math.max(0L, grabber.getLengthInTime() / 1000L);
        return new MediaProbeResult(
                path,
                hasAudio,
                hasVideo,
                grabber.getImageWidth(),
                grabber.getImageHeight(),
                durationMillis,
                grabber.getAudioChannels(),
                grabber.getSampleRate());
    }

    /**
     * One playback session: a coordinator thread plus up to two decoder threads. After a stop it
     * is never restarted; the backend creates a new worker instead.
     */
    private final class PlaybackWorker implements Runnable {

        private final MediaItem item;
        private final PlaybackEventListener listener;
        /**
         * Set to true by requestStop or fail and never reset; every loop in the session checks it.
         */
        private final AtomicBoolean stopped;
        private final AtomicBoolean paused;
        /**
         * Decoder loops compare this against the last version they applied and, when it differs,
         * seek their grabber to seekTargetMicros.
         */
        private final AtomicLong seekVersion;
        private final AtomicLong seekTargetMicros;
        /**
         * Analysis of the last audio chunk written, read by the coordinator for each progress
         * callback.
         */
        private final AtomicReference<AudioAnalysisSnapshot> latestAnalysis;
        /**
         * Holds the first decoder error; the coordinator rethrows it on its next check.
         */
        private final AtomicReference<Throwable> failure;
        /**
         * Used for pause waits; every state change (pause, resume, stop, failure, stream end)
         * calls notifyAll on it.
         */
        private final Object pauseMonitor;
        /**
         * Shared clock: audio or video anchors it, video waits on it, and the coordinator reads it
         * for progress.
         */
        private final PlaybackTimeline playbackTimeline;
        private final Thread thread;
        private final boolean emitStartEvent;

        private volatile Thread audioThread;
        private volatile Thread videoThread;
        /**
         * Set to true up front for a stream the file lacks, so the coordinator never waits on a
         * thread that was never started.
         */
        private volatile boolean audioCompleted;
        private volatile boolean videoCompleted;
        /**
         * Touched only by the video thread, so it needs no synchronization. Ids restart at 1 for
         * each new worker.
         */
        private long nextVideoFrameId;

        private PlaybackWorker(
                MediaItem item,
                PlaybackEventListener listener,
                long initialSeekMicros,
                boolean emitStartEvent,
                boolean startPaused) {
            this.item = item;
            this.listener = listener;
            this.stopped = new AtomicBoolean(false);
            this.paused = new AtomicBoolean(startPaused);
            // Version 1 when there is an offset, otherwise 0. Decoders start with an observed
            // version of -1, so either way each one seeks once before its first grab (to 0 for
            // plain play).
            this.seekVersion = new AtomicLong(initialSeekMicros > 0L ? 1L : 0L);
            this.seekTargetMicros = new AtomicLong(Math.max(0L, initialSeekMicros));
            this.latestAnalysis = new AtomicReference<>(AudioAnalysisSnapshot.empty());
            this.failure = new AtomicReference<>();
            this.pauseMonitor = new Object();
            this.playbackTimeline = new PlaybackTimeline();
            this.thread = new Thread(this, "mediahud-media-playback");
            this.thread.setDaemon(true);
            this.emitStartEvent = emitStartEvent;
            this.nextVideoFrameId = 1L;
        }

        private void start() {
            thread.start();
        }

        private boolean pause() {
            if (stopped.get() || paused.get()) {
                return false;
            }
            // Freezes the timeline at its current position; decoder threads see the flag at their
            // next awaitUnpaused, where the audio line is stopped.
            paused.set(true);
            playbackTimeline.pause();
            synchronized (pauseMonitor) {
                pauseMonitor.notifyAll();
            }
            return true;
        }

        private boolean resume() {
            if (stopped.get() || !paused.get()) {
                return false;
            }
            // Restarting the timeline's wall clock now keeps the paused interval out of the
            // position.
            paused.set(false);
            playbackTimeline.resume();
            synchronized (pauseMonitor) {
                pauseMonitor.notifyAll();
            }
            return true;
        }

        private boolean isPaused() {
            return paused.get();
        }

        private boolean isAlive() {
            return thread.isAlive();
        }

        private void requestStop() {
            stopped.set(true);
            // Clearing paused lets every pause wait exit once it sees stopped.
            paused.set(false);
            synchronized (pauseMonitor) {
                pauseMonitor.notifyAll();
            }
            // Interrupts all three threads to cut short sleeps and monitor waits.
            thread.interrupt();
            if (audioThread != null) {
                audioThread.interrupt();
            }
            if (videoThread != null) {
                videoThread.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // Probes again instead of reusing an earlier result, so a seek restart reads fresh
                // stream info.
                MediaProbeResult probeResult = probeBlocking(item.path());
                AudioFormat audioFormat = createAudioFormat(probeResult);

                // For example, in an audio-only file videoCompleted starts true, so the loop ends
                // once the audio thread finishes.
                this.audioCompleted = !probeResult.hasAudio();
                this.videoCompleted = !probeResult.hasVideo();

                if (emitStartEvent) {
                    listener.onPlaybackStarted(item, probeResult);
                }

                if (probeResult.hasAudio()) {
                    startAudioWorker(probeResult, audioFormat);
                }
                if (probeResult.hasVideo()) {
                    startVideoWorker(probeResult);
                }

                while (!stopped.get()) {
                    Throwable workerFailure = failure.get();
                    if (workerFailure != null) {
                        throw new IllegalStateException("Playback worker failed", workerFailure);
                    }

                    // For example, a timeline position of 12_345_678 µs gives 12_345 ms, capped at
                    // the duration.
                    long currentPositionMillis = Math.min(
                            probeResult.durationMillis(),
                            Math.max(0L, playbackTimeline.positionMicros() / 1000L));
                    // No progress callbacks while paused, though the loop keeps checking for
                    // failure and completion.
                    if (!paused.get()) {
                        listener.onPlaybackProgress(
                                item,
                                currentPositionMillis,
                                probeResult.durationMillis(),
                                latestAnalysis.get());
                    }

                    if (audioCompleted && videoCompleted) {
                        break;
                    }

                    try {
                        Thread.sleep(PROGRESS_INTERVAL_MILLIS);
                    } catch (InterruptedException ignored) {
                        // An interrupt without a stop just runs the loop again; fail sets stopped
                        // before it interrupts, so a failure exits here.
                        if (stopped.get()) {
                            break;
                        }
                    }
                }

                // Joins are bounded at 2 s each so the coordinator cannot hang on a stuck decoder.
                joinWorker(audioThread);
                joinWorker(videoThread);

                Throwable workerFailure = failure.get();
                if (workerFailure != null) {
                    throw new IllegalStateException("Playback worker failed", workerFailure);
                }
                // Only a natural end reports one last progress call at full duration and then
                // completion; a stopped session stays silent.
                if (!stopped.get()) {
                    listener.onPlaybackProgress(item, probeResult.durationMillis(), probeResult.durationMillis(), latestAnalysis.get());
                    listener.onPlaybackCompleted(item);
                }
            } catch (Throwable throwable) {
                // A user stop suppresses the error, but a decoder failure also sets failure and is
                // still reported.
                if (!stopped.get() || failure.get() != null) {
                    listener.onPlaybackError(item, "Playback failed for " + item.displayName(), throwable);
                }
            } finally {
                // Runs on every exit so isPlaying and isPaused stop seeing this worker.
                clearWorker(this);
            }
        }

        private void startAudioWorker(MediaProbeResult probeResult, AudioFormat audioFormat) {
            Thread worker = new Thread(
                    () -> runAudioWorker(probeResult, audioFormat),
                    "mediahud-audio-output");
            worker.setDaemon(true);
            audioThread = worker;
            worker.start();
        }

        private void runAudioWorker(MediaProbeResult probeResult, AudioFormat audioFormat) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(item.path().toFile())) {
                // Asks FFmpeg for signed 16-bit samples, the same sample size as the line format.
                grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
                grabber.start();

                SourceDataLine line = openLine(audioFormat);
                long observedSeekVersion = -1L;
                // True means the next non-empty chunk re-anchors the timeline; a seek sets it
                // again.
                boolean audioTimestampSynced = true;
                try {
                    // A session that starts paused leaves the line stopped until awaitUnpaused
                    // starts it.
                    if (line != null && !paused.get()) {
                        line.start();
                    }
                    while (!stopped.get()) {
                        long currentSeekVersion = seekVersion.get();
                        if (currentSeekVersion != observedSeekVersion) {
                            applyAudioSeek(grabber, line);
                            observedSeekVersion = currentSeekVersion;
                            audioTimestampSynced = true;
                        }

                        awaitUnpaused(line);
                        if (stopped.get()) {
                            break;
                        }

                        Frame frame = grabber.grabSamples();
                        // A null frame means end of stream: the loop ends and the line is drained.
                        if (frame == null) {
                            break;
                        }
                        if (frame.samples == null) {
                            continue;
                        }

                        // Negative timestamps are treated as 0.
                        long frameTimestampMicros = Math.max(0L, grabber.getTimestamp());
                        AudioChunk audioChunk = decodeChunk(frame.samples, audioFormat.getChannels());
                        if (audioChunk.pcm().length == 0) {
                            continue;
                        }

                        if (audioTimestampSynced) {
                            // Anchors on the chunk actually decoded, not the requested target: a
                            // seek to 10.0 s whose first chunk is at 9.98 s starts the clock at
                            // 9.98 s.
                            playbackTimeline.anchorAndResume(frameTimestampMicros);
                            audioTimestampSynced = false;
                        }

                        // write blocks while the line's buffer is full, which paces this loop to
                        // playback speed.
                        line.write(audioChunk.pcm(), 0, audioChunk.pcm().length);
                        latestAnalysis.set(audioChunk.analysisSnapshot());
                    }

                    // Draining only on a natural end lets the buffered tail play out; on a stop
                    // the buffered audio is dropped.
                    if (!stopped.get() && line != null) {
                        line.drain();
                    }
                } finally {
                    if (line != null) {
                        line.stop();
                        line.close();
                    }
                }
            } catch (Throwable throwable) {
                fail(throwable);
            } finally {
                // Set on every exit so the coordinator's end check can succeed; the notify wakes
                // any pause waits.
                audioCompleted = true;
                synchronized (pauseMonitor) {
                    pauseMonitor.notifyAll();
                }
            }
        }

        private void startVideoWorker(MediaProbeResult probeResult) {
            Thread worker = new Thread(
                    () -> runVideoWorker(probeResult),
                    "mediahud-video-output");
            worker.setDaemon(true);
            videoThread = worker;
            worker.start();
        }

        private void runVideoWorker(MediaProbeResult probeResult) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(item.path().toFile());
                 Java2DFrameConverter frameConverter = new Java2DFrameConverter()) {
                grabber.start();
                long observedSeekVersion = -1L;
                // With audio present, video never anchors the clock itself; it waits in
                // waitForVideoTimestamp until audio starts the timeline.
                boolean videoTimestampSynced = !probeResult.hasAudio();

                while (!stopped.get()) {
                    long currentSeekVersion = seekVersion.get();
                    if (currentSeekVersion != observedSeekVersion) {
                        applyVideoSeek(grabber);
                        observedSeekVersion = currentSeekVersion;
                        videoTimestampSynced = !probeResult.hasAudio();
                    }

                    awaitUnpaused(null);
                    if (stopped.get()) {
                        break;
                    }

                    Frame frame = grabber.grabImage();
                    if (frame == null) {
                        break;
                    }
                    if (frame.image == null) {
                        continue;
                    }

                    long frameTimestampMicros = Math.max(0L, grabber.getTimestamp());
                    if (videoTimestampSynced) {
                        playbackTimeline.anchorAndResume(frameTimestampMicros);
                        videoTimestampSynced = false;
                    }

                    // Blocks until the timeline reaches this frame's timestamp.
                    waitForVideoTimestamp(frameTimestampMicros);
                    // If a stop or pause arrived once the wait ended, this frame is discarded and
                    // the loop moves on.
                    if (stopped.get() || paused.get()) {
                        continue;
                    }

                    // Frames lagging too far behind the timeline are dropped
                    long frameLagMicros = playbackTimeline.positionMicros() - frameTimestampMicros;
                    // For example, at position 5.300 s a frame stamped 5.150 s lags 150_000 µs and
                    // is skipped, while one stamped 5.200 s lags 100_000 µs and is shown.
                    if (frameLagMicros > VIDEO_FRAME_DROP_TOLERANCE_MICROS) {
                        continue;
                    }

                    VideoFrameSnapshot videoFrameSnapshot = createVideoFrameSnapshot(frameConverter, frame);
                    if (videoFrameSnapshot.available()) {
                        listener.onVideoFrame(item, videoFrameSnapshot);
                    }
                }
            } catch (Throwable throwable) {
                fail(throwable);
            } finally {
                videoCompleted = true;
                synchronized (pauseMonitor) {
                    pauseMonitor.notifyAll();
                }
            }
        }

        /**
         * Converts the frame to an image, fits it to the preview size, and swaps red and blue into
         * ABGR order. The id grows by one for each snapshot built.
         */
        private VideoFrameSnapshot createVideoFrameSnapshot(Java2DFrameConverter frameConverter, Frame frame) {
            BufferedImage originalImage = frameConverter.getBufferedImage(frame);
            if (originalImage == null) {
                return VideoFrameSnapshot.empty();
            }

            BufferedImage downscaled = downscale(originalImage);
            int width = downscaled.getWidth();
            int height = downscaled.getHeight();
            int[] argbPixels = downscaled.getRGB(0, 0, width, height, null, 0, width);
            int[] abgrPixels = new int[argbPixels.length];
            for (int index = 0; index < argbPixels.length; index++) {
                abgrPixels[index] = toAbgr(argbPixels[index]);
            }
            return new VideoFrameSnapshot(width, height, abgrPixels, nextVideoFrameId++);
        }

        private void applyAudioSeek(FFmpegFrameGrabber grabber, SourceDataLine line) throws Exception {
            if (line != null) {
                // Stopping and flushing throws away audio buffered before the seek; the line
                // restarts only if not paused.
                line.stop();
                line.flush();
                if (!paused.get()) {
                    line.start();
                }
            }
            grabber.setAudioTimestamp(seekTargetMicros.get());
            // Resets the analysis so progress does not show levels from before the seek.
            latestAnalysis.set(AudioAnalysisSnapshot.empty());
        }

        private void applyVideoSeek(FFmpegFrameGrabber grabber) throws Exception {
            grabber.setVideoTimestamp(seekTargetMicros.get());
            // Tells the listener to drop the previous picture while the grabber moves to the new
            // position.
            listener.onVideoFrame(item, VideoFrameSnapshot.empty());
        }

        private BufferedImage downscale(BufferedImage source) {
            // Read once so a concurrent change cannot mix two sizes within one frame.
            int previewResolution = videoPreviewResolution;
            if (source.getWidth() <= previewResolution && source.getHeight() <= previewResolution) {
                return ensureArgb(source);
            }

            // Keeps the aspect ratio within a square of the preview size: with 384, a 1920x1080
            // source gives scale 0.2 and 384x216.
            float scale = Math.min(
                    (float) previewResolution / source.getWidth(),
                    (float) previewResolution / source.getHeight());
            // The floor of 1 covers extreme shapes: 10000x1 at 384 would round its height to 0.
            int width = Math.max(1, Math.round(source.getWidth() * scale));
            int height = Math.max(1, Math.round(source.getHeight() * scale));

            BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = scaled.createGraphics();
            try {
                graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics.drawImage(source, 0, 0, width, height, null);
            } finally {
                graphics.dispose();
            }
            return scaled;
        }

        /**
         * getRGB reads from this image later; an image already in TYPE_INT_ARGB is returned as is,
         * and any other type is redrawn into a new ARGB image.
         */
        private BufferedImage ensureArgb(BufferedImage source) {
            if (source.getType() == BufferedImage.TYPE_INT_ARGB) {
                return source;
            }

            BufferedImage converted = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = converted.createGraphics();
            try {
                graphics.drawImage(source, 0, 0, null);
            } finally {
                graphics.dispose();
            }
            return converted;
        }

        private int toAbgr(int argb) {
            // Keeps alpha and green and swaps red with blue: 0xFF112233 becomes 0xFF332211.
            // Masking first keeps the right shift free of sign bits.
            return (argb & 0xFF00FF00)
                    | ((argb & 0x00FF0000) >> 16)
                    | ((argb & 0x000000FF) << 16);
        }

        private void awaitUnpaused(SourceDataLine line) throws InterruptedException {
            if (!paused.get()) {
                return;
            }

            // Stopping the line halts output while paused without losing its buffered data.
            if (line != null && line.isRunning()) {
                line.stop();
            }

            synchronized (pauseMonitor) {
                while (paused.get() && !stopped.get()) {
                    // Timed waits recheck the flags every 25 ms even if a notify is missed.
                    pauseMonitor.wait(PROGRESS_INTERVAL_MILLIS / 2L);
                }
            }

            // Restarts the line only if no stop arrived during the wait.
            if (line != null && !stopped.get() && !line.isRunning()) {
                line.start();
            }
        }

        private void waitForVideoTimestamp(long timestampMicros) {
            // Loops until stopped or the frame is due. Before audio anchors the timeline it keeps
            // parking in 2 ms slices.
            while (!stopped.get()) {
                if (paused.get()) {
                    try {
                        awaitUnpaused(null);
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag and returns, so the caller's stopped check
                        // can end the loop.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    continue;
                }

                if (!playbackTimeline.started()) {
                    LockSupport.parkNanos(VIDEO_PARK_SLICE_NANOS);
                    continue;
                }

                long deltaMicros = timestampMicros - playbackTimeline.positionMicros();
                // A frame within 1 ms of its due time counts as due.
                if (deltaMicros <= 1_000L) {
                    return;
                }

                // For example, a frame at 2_010_000 µs against a position of 2_000_000 µs is 10 ms
                // early, so it parks 2 ms and checks again.
                LockSupport.parkNanos(Math.min(VIDEO_PARK_SLICE_NANOS, TimeUnit.MICROSECONDS.toNanos(deltaMicros)));
            }
        }

        private AudioFormat createAudioFormat(MediaProbeResult probeResult) {
            if (!probeResult.hasAudio()) {
                return null;
            }
            // Signed 16-bit little-endian PCM with at least 8000 Hz and at least one channel;
            // 44100 Hz stereo gives 4-byte frames.
            return new AudioFormat(
                    Math.max(8_000, probeResult.sampleRate()),
                    16,
                    Math.max(1, probeResult.audioChannels()),
                    true,
                    false);
        }

        private SourceDataLine openLine(AudioFormat audioFormat) throws Exception {
            if (audioFormat == null) {
                return null;
            }

            DataLine.Info lineInfo = new DataLine.Info(SourceDataLine.class, audioFormat);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(lineInfo);
            line.open(audioFormat, recommendedBufferSize(audioFormat));
            return line;
        }

        private int recommendedBufferSize(AudioFormat audioFormat) {
            int frameSize = Math.max(1, audioFormat.getFrameSize());
            // Holds at least 1024 frames or about a sixth of a second, whichever is larger: for
            // 44100 Hz stereo, 4096 bytes versus 29400, so 29400.
            return Math.max(frameSize * 1024, (int) (audioFormat.getSampleRate() * frameSize / 6.0f));
        }

        private void joinWorker(Thread worker) {
            if (worker == null) {
                return;
            }
            try {
                // If interrupted, it restores the flag and stops waiting.
                worker.join(2_000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        // A worker's failure stops the playback; one after a stop request is not reported.
        private void fail(Throwable throwable) {
            if (stopped.get()) {
                return;
            }
            // Only the first error is kept. Setting stopped and waking the waits ends the other
            // decoder, and the interrupt cuts short the coordinator's sleep so it rethrows.
            failure.compareAndSet(null, throwable);
            stopped.set(true);
            paused.set(false);
            synchronized (pauseMonitor) {
                pauseMonitor.notifyAll();
            }
            thread.interrupt();
        }
    }

    /**
     * Chooses a decoder by the type of the first buffer. With no buffers it returns EMPTY, whose
     * zero-length PCM the audio loop skips.
     */
    private AudioChunk decodeChunk(Buffer[] sampleBuffers, int channels) {
        if (sampleBuffers == null || sampleBuffers.length == 0) {
            return AudioChunk.EMPTY;
        }

        Buffer firstBuffer = sampleBuffers[0];
        if (firstBuffer instanceof ShortBuffer) {
            return decodeShortBuffers(sampleBuffers, channels);
        }
        if (firstBuffer instanceof FloatBuffer) {
            return decodeFloatBuffers(sampleBuffers, channels);
        }
        if (firstBuffer instanceof ByteBuffer) {
            return decodeByteBuffers(sampleBuffers, channels);
        }

        throw new IllegalStateException("Unsupported sample buffer type: " + firstBuffer.getClass().getName());
    }

    private AudioChunk decodeShortBuffers(Buffer[] sampleBuffers, int channels) {
        // A single buffer is already interleaved. Several buffers hold one channel each and are
        // interleaved frame by frame: two planes of three samples give L0 R0 L1 R1 L2 R2.
        if (sampleBuffers.length == 1) {
            // Duplicates keep the frame's own buffer positions untouched.
            ShortBuffer buffer = ((ShortBuffer) sampleBuffers[0]).duplicate();
            short[] samples = new short[buffer.remaining()];
            buffer.get(samples);
            return buildChunk(samples, channels);
        }

        // The shortest plane limits the frame count, so no plane is read past its end.
        int sampleFrames = minRemaining(sampleBuffers);
        short[] interleaved = new short[sampleFrames * sampleBuffers.length];
        ShortBuffer[] channelsBuffers = new ShortBuffer[sampleBuffers.length];
        for (int index = 0; index < sampleBuffers.length; index++) {
            channelsBuffers[index] = ((ShortBuffer) sampleBuffers[index]).duplicate();
        }

        int outputIndex = 0;
        for (int frame = 0; frame < sampleFrames; frame++) {
            for (ShortBuffer channelBuffer : channelsBuffers) {
                interleaved[outputIndex++] = channelBuffer.get();
            }
        }
        return buildChunk(interleaved, channels);
    }

    /**
     * Float samples are clamped to -1..1 and scaled by 32767: 0.5 gives 16383 after truncation,
     * and 1.2 gives 32767.
     */
    private AudioChunk decodeFloatBuffers(Buffer[] sampleBuffers, int channels) {
        if (sampleBuffers.length == 1) {
            FloatBuffer buffer = ((FloatBuffer) sampleBuffers[0]).duplicate();
            short[] samples = new short[buffer.remaining()];
            for (int index = 0; index < samples.length; index++) {
                samples[index] = clampToShort(buffer.get());
            }
            return buildChunk(samples, channels);
        }

        int sampleFrames = minRemaining(sampleBuffers);
        short[] interleaved = new short[sampleFrames * sampleBuffers.length];
        FloatBuffer[] channelsBuffers = new FloatBuffer[sampleBuffers.length];
        for (int index = 0; index < sampleBuffers.length; index++) {
            channelsBuffers[index] = ((FloatBuffer) sampleBuffers[index]).duplicate();
        }

        int outputIndex = 0;
        for (int frame = 0; frame < sampleFrames; frame++) {
            for (FloatBuffer channelBuffer : channelsBuffers) {
                interleaved[outputIndex++] = clampToShort(channelBuffer.get());
            }
        }
        return buildChunk(interleaved, channels);
    }

    private AudioChunk decodeByteBuffers(Buffer[] sampleBuffers, int channels) {
        // Only packed byte audio is accepted; it is read as little-endian 16-bit pairs.
        if (sampleBuffers.length != 1) {
            throw new IllegalStateException("Unsupported planar byte audio buffer layout");
        }
        ByteBuffer buffer = ((ByteBuffer) sampleBuffers[0]).duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // An odd trailing byte is ignored because the count rounds down.
        short[] samples = new short[buffer.remaining() / 2];
        for (int index = 0; index < samples.length; index++) {
            samples[index] = buffer.getShort();
        }
        return buildChunk(samples, channels);
    }

    private AudioChunk buildChunk(short[] interleavedSamples, int channels) {
        // Volume is applied to the PCM only; the analysis below uses the unscaled samples, so
        // levels do not follow the volume setting.
        short[] scaledSamples = applyVolume(interleavedSamples);
        // Two bytes per sample: 1024 samples give 2048 bytes, little-endian to match the line
        // format.
        byte[] pcm = new byte[scaledSamples.length * 2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : scaledSamples) {
            byteBuffer.putShort(sample);
        }
        AudioAnalysisSnapshot analysisSnapshot = AudioAnalysisSnapshot.fromPcm(interleavedSamples, Math.max(1, channels));
        return new AudioChunk(pcm, analysisSnapshot);
    }

    private short[] applyVolume(short[] samples) {
        float multiplier = volumeMultiplier;
        // At unity gain the input array itself is returned; otherwise a new array is built.
        if (multiplier == 1.0f) {
            return samples;
        }
        short[] scaled = new short[samples.length];
        for (int index = 0; index < samples.length; index++) {
            // For example, 20000 at a multiplier of 2.0 is 40000 and becomes 32767, while at 0%
            // every sample becomes 0.
            scaled[index] = clampSample(samples[index] * multiplier);
        }
        return scaled;
    }

    private int minRemaining(Buffer[] sampleBuffers) {
        int min = Integer.MAX_VALUE;
        for (Buffer buffer : sampleBuffers) {
            min = Math.min(min, buffer.remaining());
        }
        // With no buffers the minimum stays at MAX_VALUE, and 0 is returned instead.
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    private short clampToShort(float sample) {
        float clamped = Math.max(-1.0f, Math.min(1.0f, sample));
        return (short) (clamped * Short.MAX_VALUE);
    }

    /**
     * Values inside the range are truncated toward zero.
     */
    private short clampSample(float value) {
        if (value <= Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        if (value >= Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        return (short) value;
    }

    /**
     * Media clock: while running, the position is the base plus wall time since systemBaseNanos;
     * while paused it is frozen at the base. For example, anchoring at 10_000_000 µs and reading
     * 250 ms later gives 10_250_000. All methods lock the instance because several threads share
     * it.
     */
    private static final class PlaybackTimeline {

        private boolean started;
        private boolean running;
        private long mediaBaseMicros;
        private long systemBaseNanos;

        synchronized void anchorAndResume(long mediaMicros) {
            started = true;
            running = true;
            mediaBaseMicros = Math.max(0L, mediaMicros);
            systemBaseNanos = System.nanoTime();
        }

        synchronized void seekTo(long mediaMicros) {
            // Moves the base; the wall-clock reference restarts only while running, since a paused
            // clock does not advance.
            mediaBaseMicros = Math.max(0L, mediaMicros);
            if (running) {
                systemBaseNanos = System.nanoTime();
            }
        }

        synchronized void pause() {
            // Pause before anchoring is ignored because no clock is running yet.
            if (!started || !running) {
                return;
            }
            // Folds the elapsed time into the base before freezing, so the position keeps its
            // current value.
            mediaBaseMicros = positionMicros();
            running = false;
        }

        synchronized void resume() {
            if (!started || running) {
                return;
            }
            // A fresh reference excludes the paused interval from the position.
            systemBaseNanos = System.nanoTime();
            running = true;
        }

        synchronized boolean started() {
            return started;
        }

        synchronized long positionMicros() {
            // Before anchoring, the base is reported as is; it starts at 0.
            if (!started) {
                return mediaBaseMicros;
            }
            if (!running) {
                return mediaBaseMicros;
            }
            return mediaBaseMicros + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - systemBaseNanos);
        }
    }

    private static final class ProbeThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            // Daemon threads do not keep the JVM alive after shutdown.
            Thread thread = new Thread(runnable, "mediahud-ffmpeg-probe");
            thread.setDaemon(true);
            return thread;
        }
    }

    private int clampVideoPreviewResolution(int value) {
        return Math.max(64, Math.min(2048, value));
    }

    private int clampVolumePercent(int value) {
        return Math.max(0, Math.min(200, value));
    }

    /**
     * One decoded chunk: PCM bytes ready for the line plus the analysis of the same samples.
     */
    private record AudioChunk(
            byte[] pcm,
            AudioAnalysisSnapshot analysisSnapshot) {

        /**
         * Shared by every empty decode; its zero-length PCM makes the audio loop skip it.
         */
        private static final AudioChunk EMPTY = new AudioChunk(new byte[0], AudioAnalysisSnapshot.empty());
    }
}
