// Stand-in sound card (a device): a mixer that hands out PCM source lines which play in real time into nothing.
package com.welvofen.mediahud.stubs.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public final class StandInMixer extends StandInLine implements Mixer {
    static final StandInMixer INSTANCE = new StandInMixer();

    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final DataLine.Info SOURCE_LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, true),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 8, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, 8, ANY, ANY, ANY, false)
    }, 64, ANY);
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "Media HUD stubs", "Plays PCM in real time into nothing", "1.0") {
    };

    private final List<Line> openLines = new ArrayList<>();

    private StandInMixer() {
    }

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {SOURCE_LINE_INFO};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info.matches(SOURCE_LINE_INFO);
    }

    boolean isFormatSupported(AudioFormat format) {
        return SOURCE_LINE_INFO.isFormatSupported(format);
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new StandInSourceDataLine(this, SOURCE_LINE_INFO);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? ANY : 0;
    }

    /// The lines open now, as a sound card lists them.
    @Override
    public synchronized Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public Line[] getTargetLines() {
        return new Line[0];
    }

    synchronized void lineOpened(Line line) {
        openLines.add(line);
    }

    synchronized void lineClosed(Line line) {
        openLines.remove(line);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        // Always open, with open() and close() doing nothing, unlike a Java Sound mixer, which
        // starts closed and opens when asked or when one of its lines opens.
        return true;
    }
}
