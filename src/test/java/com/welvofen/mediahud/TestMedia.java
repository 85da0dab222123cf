/*
 * Writes the media files the playback tests need, so no binary fixtures are required. tone builds
 * interleaved 16-bit stereo samples. wav wraps them in a WAVE file through Java Sound. mp4 records
 * a fixed two-colour frame with FFmpeg and, if asked, appends the same tone as an AAC track. Both
 * writers return the path they were given, so calls can be chained.
 */
package com.welvofen.mediahud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/// Media files the tests make for themselves: a sine tone as WAV, and an MP4 whose frames are red left, blue right.
public final class TestMedia {
    public static final int SAMPLE_RATE = 44_100;

    private TestMedia() {
    }

    public static short[] tone(double seconds, double frequency, double amplitude) {
        // Length is whole frames times two channels; the cast truncates. For example, 0.5 s gives
        // 22050 frames, which is 44100 shorts.
        short[] samples = new short[(int) (SAMPLE_RATE * seconds) * 2];
        for (int frame = 0; frame < samples.length / 2; frame++) {
            // Amplitude is a fraction of full scale: 0.5 peaks near 16384. Both channels get the
            // same value.
            short value = (short) Math.round(Math.sin(2.0 * Math.PI * frequency * frame / SAMPLE_RATE) * amplitude * Short.MAX_VALUE);
            samples[frame * 2] = value;
            samples[frame * 2 + 1] = value;
        }
        return samples;
    }

    public static Path wav(Path file, double seconds, double amplitude) throws Exception {
        short[] samples = tone(seconds, 440.0, amplitude);
        // Little-endian bytes, to match the AudioFormat below, which sets bigEndian to false.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 2, true, false);
        // The stream length is counted in frames, so it is half the number of shorts.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes.array()), format, samples.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    public static Path mp4(Path file, double seconds, boolean withAudio) throws Exception {
        // 320x180 video. The audio channel count is 0 when there is no audio, so the recorder
        // writes a video-only file.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 320, 180, withAudio ? 2 : 0);
             Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(25);
            recorder.setVideoBitrate(1_000_000);
            if (withAudio) {
                recorder.setSampleRate(SAMPLE_RATE);
                recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            }
            recorder.start();
            // The image is drawn once and reused for every frame: columns 0 to 159 are red, 160 to
            // 319 blue.
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.RED);
            graphics.fillRect(0, 0, 160, 180);
            graphics.setColor(Color.BLUE);
            graphics.fillRect(160, 0, 160, 180);
            graphics.dispose();
            // Frame count follows seconds * 25 and rounds up on a fraction: 0.5 s means frame <
            // 12.5, which writes 13 frames.
            for (int frame = 0; frame < seconds * 25; frame++) {
                recorder.record(converter.convert(image));
            }
            if (withAudio) {
                // All the audio goes in as one block after the video frames, at half amplitude
                // whatever was asked for the WAV.
                recorder.recordSamples(SAMPLE_RATE, 2, ShortBuffer.wrap(tone(seconds, 440.0, 0.5)));
            }
            // stop() finishes the file before try-with-resources closes the recorder.
            recorder.stop();
        }
        return file;
    }
}
