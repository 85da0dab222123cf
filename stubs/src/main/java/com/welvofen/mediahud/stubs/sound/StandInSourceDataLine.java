// Stand-in sound card (a device): a source line that consumes what is written at its format's real-time rate
// and discards it. write blocks while the buffer is full, a stopped line consumes nothing, drain waits until played.
package com.welvofen.mediahud.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class StandInSourceDataLine extends StandInLine implements SourceDataLine {
    private static final long POLL_MILLIS = 5L;

    private final StandInMixer mixer;
    private final DataLine.Info info;
    private AudioFormat format;
    private int bufferSize;
    private boolean open;
    private boolean running;
    private int queuedBytes;
    private long playedFrames;
    private double pendingFrames;
    private long lastAdvanceNanos;
    private float level = AudioSystem.NOT_SPECIFIED;

    StandInSourceDataLine(StandInMixer mixer, DataLine.Info info) {
        this.mixer = mixer;
        this.info = info;
        this.format = new AudioFormat(44_100.0F, 16, 2, true, false);
    }

    @Override
    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
        if (!mixer.isFormatSupported(format)) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
        synchronized (this) {
            if (open) {
                return;
            }
            int frameSize = Math.max(1, format.getFrameSize());
            this.format = format;
            this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
            this.open = true;
            this.queuedBytes = 0;
            this.playedFrames = 0L;
        }
        // No OPEN event is sent, nor START, STOP or CLOSE later, since listeners are dropped; a
        // Java Sound line notifies its LineListeners of each.
        mixer.lineOpened(this);
    }

    @Override
    public void open(AudioFormat format) throws LineUnavailableException {
        open(format, Math.round(format.getFrameRate() / 2.0F) * Math.max(1, format.getFrameSize()));
    }

    @Override
    public void open() throws LineUnavailableException {
        open(format);
    }

    @Override
    public int write(byte[] bytes, int offset, int length) {
        int frameSize = Math.max(1, format.getFrameSize());
        if (length % frameSize != 0) {
            throw new IllegalArgumentException("Illegal request to write non-integral number of frames (" + length + " bytes)");
        }
        int written = 0;
        synchronized (this) {
            measureLevel(bytes, offset, length);
            while (written < length && open) {
                advance();
                int space = bufferSize - queuedBytes;
                if (space >= frameSize) {
                    int chunk = Math.min(space - space % frameSize, length - written);
                    queuedBytes += chunk;
                    written += chunk;
                    continue;
                }
                try {
                    wait(POLL_MILLIS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return written;
    }

    @Override
    public synchronized void drain() {
        // Returns at once on a stopped line, while Java Sound's drain on a stopped line with
        // queued data blocks until the line is started and the queue empties.
        while (open && running && queuedBytes > 0) {
            try {
                wait(POLL_MILLIS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            advance();
        }
    }

    @Override
    public synchronized void flush() {
        queuedBytes = 0;
        pendingFrames = 0.0D;
        notifyAll();
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            lastAdvanceNanos = System.nanoTime();
        }
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        advance();
        running = false;
        notifyAll();
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        advance();
        return running && queuedBytes > 0;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferSize;
    }

    @Override
    public synchronized int available() {
        advance();
        return bufferSize - queuedBytes;
    }

    @Override
    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    @Override
    public synchronized long getLongFramePosition() {
        advance();
        return playedFrames;
    }

    @Override
    public long getMicrosecondPosition() {
        return Math.round(getLongFramePosition() * 1_000_000.0D / format.getFrameRate());
    }

    /// Peak amplitude (0 to 1) of the latest samples written, for 16-bit lines.
    @Override
    public synchronized float getLevel() {
        // Reports the peak of the bytes given to the latest write, not of what is playing now as a
        // Java Sound line's level would, and neither flush nor close resets it.
        return level;
    }

    @Override
    public Line.Info getLineInfo() {
        return info;
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
            running = false;
            queuedBytes = 0;
            notifyAll();
        }
        mixer.lineClosed(this);
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    // Consumes the frames that have played since the last call, while the line runs.
    private void advance() {
        long now = System.nanoTime();
        if (running && queuedBytes > 0) {
            int frameSize = Math.max(1, format.getFrameSize());
            pendingFrames += (now - lastAdvanceNanos) * (double) format.getFrameRate() / 1_000_000_000.0D;
            long frames = Math.min((long) pendingFrames, queuedBytes / frameSize);
            pendingFrames -= frames;
            queuedBytes -= (int) frames * frameSize;
            playedFrames += frames;
            if (queuedBytes == 0) {
                pendingFrames = 0.0D;
            }
            notifyAll();
        }
        lastAdvanceNanos = now;
    }

    private void measureLevel(byte[] bytes, int offset, int length) {
        if (format.getSampleSizeInBits() != 16 || length < 2) {
            return;
        }
        int peak = 0;
        for (int index = offset; index + 1 < offset + length; index += 2) {
            int sample = format.isBigEndian()
                    ? (short) ((bytes[index] << 8) | (bytes[index + 1] & 0xFF))
                    : (short) ((bytes[index + 1] << 8) | (bytes[index] & 0xFF));
            peak = Math.max(peak, Math.abs(sample));
        }
        level = Math.min(1.0F, peak / 32767.0F);
    }
}
