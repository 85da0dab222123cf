/*
 * Runs real probing and playback on files that TestMedia writes into a temp folder, through a
 * fresh session for each test. Probing and playback report back asynchronously, so tests send a
 * controller command and then await a matching snapshot. Volume is checked on the sound output
 * itself: openLine takes the first open SourceDataLine among the Java Sound mixers and expects it
 * to be the backend's. The spectrum test calls AudioAnalysisSnapshot directly on synthetic PCM.
 */
package com.welvofen.mediahud.client.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvofen.mediahud.MediaSession;
import com.welvofen.mediahud.TestMedia;
import com.welvofen.mediahud.state.AudioAnalysisSnapshot;
import com.welvofen.mediahud.state.MediaSessionSnapshot;
import com.welvofen.mediahud.state.PlaybackOrder;
import com.welvofen.mediahud.state.PlaybackStatus;
import com.welvofen.mediahud.state.RenderMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/// Probing and playback through MediaController and FfmpegMediaBackend, on media the tests make.
class PlaybackTest {
    @TempDir
    Path dir;
    private MediaSession session;
    private MediaController controller;

    @BeforeEach
    void start() {
        session = new MediaSession(dir.resolve("config/mediahud.json"));
        controller = session.controller;
    }

    @AfterEach
    void stop() {
        session.close();
    }

    @Test
    void probeReportsTheStreamsOrTheFailure() throws Exception {
        // One input of each kind: WAV audio only, MP4 video only, MP4 with both, and a text file
        // with an .mp3 name.
        Path wav = TestMedia.wav(dir.resolve("tone.wav"), 0.5, 0.5);
        Path video = TestMedia.mp4(dir.resolve("clip.mp4"), 0.5, false);
        Path both = TestMedia.mp4(dir.resolve("both.mp4"), 0.5, true);
        Path broken = Files.writeString(dir.resolve("broken.mp3"), "not audio");

        // probePath only starts the probe; the result shows up later in the status message.
        assertEquals("Probing media backend: " + wav, controller.probePath(wav.toString()));
        session.await("audio probe", s -> s.statusMessage().equals("Probe OK: tone.wav [audio]"));
        controller.probePath(video.toString());
        session.await("video probe", s -> s.statusMessage().equals("Probe OK: clip.mp4 [video]"));
        controller.probePath(both.toString());
        MediaSessionSnapshot probed = session.await("audio and video probe", s -> s.statusMessage().equals("Probe OK: both.mp4 [audio video]"));
        // The probe reports the 320-pixel width the recorder wrote.
        assertEquals(320, probed.lastProbeResult().width());
        controller.probePath(broken.toString());
        session.await("failed probe", s -> s.playbackStatus() == PlaybackStatus.ERROR && s.statusMessage().equals("Probe failed: broken.mp3"));
        // A missing file is rejected at once, before any backend work.
        assertEquals("File not found: " + dir.resolve("missing.wav"), controller.probePath(dir.resolve("missing.wav").toString()));
    }

    @Test
    void playPauseResumeSeekVolumeAndStop() throws Exception {
        Path wav = TestMedia.wav(dir.resolve("tone.wav"), 4.0, 0.5);
        // Before anything is selected, play, pause and seek each refuse with their own message.
        assertEquals("No media selected", controller.play());
        assertEquals("Nothing is currently playing", controller.pause());
        assertEquals("Seek is only available while audio is actively loaded", controller.seekSeconds(1));

        assertEquals("Selected media: tone.wav", controller.loadPath(wav.toString()));
        assertEquals("Starting playback: tone.wav", controller.play());
        // Waits for three things together: PLAYING status, at least 300 ms of progress, and the 16
        // analysis bars.
        MediaSessionSnapshot playing = session.await("position and bars", s -> s.playbackStatus() == PlaybackStatus.PLAYING
                && s.positionMillis() >= 300L && s.analysisSnapshot().bars().size() == 16);
        assertEquals(4000L, playing.durationMillis());
        SourceDataLine line = openLine();
        // The level matches the tone's 0.5 amplitude at the start, and setting 50 percent is
        // expected to halve it to 0.25. The wait comes first because samples already buffered at
        // the old volume drain before the quieter ones.
        assertEquals(0.5F, line.getLevel(), 0.02F);
        controller.setVolumePercent(50);
        session.await("quieter samples", s -> line.getLevel() < 0.3F);
        assertEquals(0.25F, line.getLevel(), 0.02F);

        assertEquals("Playback paused", controller.pause());
        // Taken while paused; 300 ms later the position must not have moved.
        long held = session.store.snapshot().positionMillis();
        Thread.sleep(300L);
        assertEquals(PlaybackStatus.PAUSED, session.store.snapshot().playbackStatus());
        assertEquals(held, session.store.snapshot().positionMillis());
        assertEquals("Resumed tone.wav", controller.play());
        session.await("resumed", s -> s.playbackStatus() == PlaybackStatus.PLAYING && s.positionMillis() > held);

        // Seeks to 3 s of the 4 s tone; stop then resets the position to 0.
        assertEquals("Seeked to 3s", controller.seekSeconds(3));
        session.await("position after seek", s -> s.positionMillis() >= 3000L);
        assertEquals("Playback stopped", controller.stop());
        MediaSessionSnapshot stopped = session.store.snapshot();
        assertEquals(PlaybackStatus.STOPPED, stopped.playbackStatus());
        assertEquals(0L, stopped.positionMillis());
    }

    @Test
    void videoFramesReachTheSessionAtTheVideoResolution() throws Exception {
        Path video = TestMedia.mp4(dir.resolve("clip.mp4"), 1.0, true);
        // The video resolution is the frame width. A 320x180 source at width 64 gives 64 * 180 /
        // 320 = 36 rows.
        controller.setVideoResolution(64);
        controller.loadPath(video.toString());
        // The mode is WAVEFORM while no frame has arrived and changes to NORMAL with the first
        // video frame.
        assertEquals(RenderMode.WAVEFORM, session.store.snapshot().renderMode());
        controller.play();
        MediaSessionSnapshot framed = session.await("a video frame", s -> s.videoFrameSnapshot().available());
        assertEquals(64, framed.videoFrameSnapshot().width());
        assertEquals(36, framed.videoFrameSnapshot().height());
        assertEquals(RenderMode.NORMAL, framed.renderMode());
        // Pixel at row 18, column 4 (index y * width + x) lies in the red left half. In ABGR the
        // low byte is red and bits 16 to 23 are blue.
        int left = framed.videoFrameSnapshot().pixelsAbgr()[18 * 64 + 4];
        assertTrue((left & 0xFF) > 200 && ((left >>> 16) & 0xFF) < 60, Integer.toHexString(left));
    }

    @Test
    void completionPlaysTheNextItemOrLoopsOrShuffles() throws Exception {
        // Three 0.3 s clips. Completion moves on: c.wav is last, so playback wraps to a.wav.
        Path folder = Files.createDirectories(dir.resolve("library"));
        for (String name : List.of("a.wav", "b.wav", "c.wav")) {
            TestMedia.wav(folder.resolve(name), 0.3, 0.5);
        }
        controller.setRootFolder(folder.toString());
        session.await("the library", s -> s.librarySnapshot().allItems().size() == 3);

        controller.loadPath(folder.resolve("c.wav").toString());
        controller.play();
        session.await("the next item, wrapped", s -> s.playbackStatus() == PlaybackStatus.PLAYING && s.currentItem().displayName().equals("a.wav"));

        controller.setLoopEnabled(true);
        // 900 ms is three clip lengths; with looping on, a.wav must still be the playing item.
        Thread.sleep(900L);
        assertEquals("a.wav", session.store.snapshot().currentItem().displayName());
        assertEquals(PlaybackStatus.PLAYING, session.store.snapshot().playbackStatus());

        controller.setLoopEnabled(false);
        controller.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        Set<String> played = new HashSet<>();
        String previous = "a.wav";
        for (int step = 0; step < 3; step++) {
            // A copy, because the lambda needs an effectively final variable.
            String from = previous;
            String next = session.await("a shuffled item", s -> s.currentItem() != null && !s.currentItem().displayName().equals(from)).currentItem().displayName();
            played.add(next);
            previous = next;
        }
        assertTrue(played.size() >= 2, played.toString());
    }

    @Test
    void spectrumOfAPureToneLandsInItsBand() {
        // 8 and 64 cycles over 256 frames are expected to peak in bars 3 and 11, with bar 11 under
        // a quarter of bar 3 for the low tone. The half-amplitude input gives a peak level of 0.5,
        // and empty input gives the empty snapshot.
        AudioAnalysisSnapshot low = AudioAnalysisSnapshot.fromPcm(cycles(8), 2);
        AudioAnalysisSnapshot high = AudioAnalysisSnapshot.fromPcm(cycles(64), 2);
        assertEquals(16, low.bars().size());
        assertEquals(3, loudestBar(low));
        assertEquals(11, loudestBar(high));
        assertTrue(low.bars().get(11) < low.bars().get(3) / 4.0F);
        assertEquals(0.5F, low.peakLevel(), 0.01F);
        assertEquals(AudioAnalysisSnapshot.empty(), AudioAnalysisSnapshot.fromPcm(new short[0], 2));
    }

    // 256 stereo frames holding the given number of sine cycles at half amplitude.
    private static short[] cycles(int count) {
        // 256 stereo frames need 512 shorts.
        short[] samples = new short[512];
        for (int frame = 0; frame < 256; frame++) {
            short value = (short) Math.round(Math.sin(2.0 * Math.PI * count * frame / 256.0) * 0.5 * Short.MAX_VALUE);
            samples[frame * 2] = value;
            samples[frame * 2 + 1] = value;
        }
        return samples;
    }

    private static int loudestBar(AudioAnalysisSnapshot snapshot) {
        int loudest = 0;
        // Strict comparison, so on a tie the lower bar index wins.
        for (int bar = 1; bar < snapshot.bars().size(); bar++) {
            if (snapshot.bars().get(bar) > snapshot.bars().get(loudest)) {
                loudest = bar;
            }
        }
        return loudest;
    }

    private static SourceDataLine openLine() {
        // Takes the first open source line across all mixers. It throws if none is open, for
        // example when no playback has started.
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
                if (line instanceof SourceDataLine sourceLine && sourceLine.isOpen()) {
                    return sourceLine;
                }
            }
        }
        throw new AssertionError("No open sound line");
    }
}
