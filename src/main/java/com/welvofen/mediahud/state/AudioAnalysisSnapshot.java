/*
 * Turns a buffer of interleaved 16-bit PCM samples into an immutable set of bar heights plus a
 * peak level. fromPcm mixes the channels to mono, applies a Hann window, runs a direct discrete
 * Fourier transform and groups the bins into 16 warped bands. Inputs that are short or nearly
 * silent fall back to amplitudeEnvelope, which averages absolute sample levels per time segment.
 * Samples are scaled by 32767, so levels lie roughly between 0 and 1.
 */
package com.welvofen.mediahud.state;

import java.util.ArrayList;
import java.util.List;

public record AudioAnalysisSnapshot(List<Float> bars, float peakLevel) {
    private static final int DEFAULT_BAR_COUNT = 16;
    private static final int MAX_ANALYSIS_WINDOW = 256;

    public static AudioAnalysisSnapshot empty() {
        return new AudioAnalysisSnapshot(List.of(), 0.0f);
    }

    public AudioAnalysisSnapshot {
        // List.copyOf makes the bars unmodifiable, and it throws on a null list or null elements.
        bars = List.copyOf(bars);
    }

    public static AudioAnalysisSnapshot fromPcm(short[] samples, int channels) {
        if (samples.length == 0 || channels <= 0) {
            return empty();
        }

        // Counts whole frames, so leftover samples of a partial frame are ignored; 1000 stereo
        // samples give 500 frames.
        int frameCount = Math.max(1, samples.length / channels);
        float peak = peakLevel(samples);
        if (frameCount < 32) {
            return amplitudeEnvelope(samples, channels, peak);
        }

        // Largest power of two not above the smaller of 256 and the frame count; 500 frames give
        // 256 and 100 frames give 64.
        int analysisSize = highestPowerOfTwo(Math.min(MAX_ANALYSIS_WINDOW, frameCount));
        if (analysisSize < 32) {
            return amplitudeEnvelope(samples, channels, peak);
        }

        float[] mono = new float[analysisSize];
        for (int analysisIndex = 0; analysisIndex < analysisSize; analysisIndex++) {
            // Spreads the analysis points evenly over the whole buffer instead of taking only its
            // start; with 500 frames and size 256, index 128 reads frame 250.
            int frame = Math.min(frameCount - 1, analysisIndex * frameCount / analysisSize);
            float mixed = 0.0f;
            for (int channel = 0; channel < channels; channel++) {
                int sampleIndex = frame * channels + channel;
                mixed += samples[sampleIndex] / 32767.0f;
            }
            float value = mixed / channels;
            // Hann window tapers both ends to zero, which reduces leakage between neighbouring
            // bins.
            float window = 0.5f - 0.5f * (float) Math.cos((2.0 * Math.PI * analysisIndex) / (analysisSize - 1));
            mono[analysisIndex] = value * window;
        }

        int spectrumBins = analysisSize / 2;
        float[] magnitudes = new float[spectrumBins];
        float maxMagnitude = 0.0f;
        // Direct transform costing analysisSize squared steps; bin 0 is skipped and stays 0, and
        // only bins below Nyquist are computed because real input mirrors above it.
        for (int bin = 1; bin < spectrumBins; bin++) {
            double real = 0.0;
            double imaginary = 0.0;
            for (int sample = 0; sample < analysisSize; sample++) {
                double angle = (2.0 * Math.PI * bin * sample) / analysisSize;
                real += mono[sample] * Math.cos(angle);
                imaginary -= mono[sample] * Math.sin(angle);
            }
            float magnitude = (float) Math.sqrt(real * real + imaginary * imaginary);
            magnitudes[bin] = magnitude;
            maxMagnitude = Math.max(maxMagnitude, magnitude);
        }

        // A near-zero maximum would make the band normalization below meaningless, so the time
        // envelope is used instead.
        if (maxMagnitude <= 0.0001f) {
            return amplitudeEnvelope(samples, channels, peak);
        }

        List<Float> bars = new ArrayList<>(DEFAULT_BAR_COUNT);
        for (int bar = 0; bar < DEFAULT_BAR_COUNT; bar++) {
            float startRatio = bar / (float) DEFAULT_BAR_COUNT;
            float endRatio = (bar + 1) / (float) DEFAULT_BAR_COUNT;
            int startBin = bandIndex(startRatio, spectrumBins);
            // Low-frequency edges can round to the same bin, so each band is forced to cover at
            // least one bin.
            int endBin = Math.max(startBin + 1, bandIndex(endRatio, spectrumBins));

            float bandTotal = 0.0f;
            int count = 0;
            for (int bin = startBin; bin < Math.min(spectrumBins, endBin); bin++) {
                bandTotal += magnitudes[bin];
                count++;
            }

            float normalized = count == 0 ? 0.0f : bandTotal / count / maxMagnitude;
            // The 0.62 exponent lifts quiet bands, so a normalized 0.25 becomes about 0.42.
            bars.add((float) Math.pow(Math.max(0.0f, Math.min(1.0f, normalized)), 0.62f));
        }

        return new AudioAnalysisSnapshot(bars, peak);
    }

    private static AudioAnalysisSnapshot amplitudeEnvelope(short[] samples, int channels, float peak) {
        int frameCount = Math.max(1, samples.length / channels);
        // At most 16 segments; with 5 frames there are 5 bars, one per frame.
        int segmentCount = Math.min(DEFAULT_BAR_COUNT, frameCount);
        List<Float> segments = new ArrayList<>(segmentCount);
        for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
            int startFrame = segmentIndex * frameCount / segmentCount;
            int endFrame = (segmentIndex + 1) * frameCount / segmentCount;
            float total = 0.0f;
            int samplesInSegment = 0;
            for (int frame = startFrame; frame < endFrame; frame++) {
                for (int channel = 0; channel < channels; channel++) {
                    int sampleIndex = frame * channels + channel;
                    // If there are fewer samples than channels, frameCount is forced to 1 and that
                    // frame is incomplete, so reading stops at the array end.
                    if (sampleIndex >= samples.length) {
                        break;
                    }
                    float normalized = Math.abs(samples[sampleIndex] / 32767.0f);
                    total += normalized;
                    samplesInSegment++;
                }
            }
            segments.add(samplesInSegment == 0 ? 0.0f : Math.min(1.0f, total / samplesInSegment));
        }

        return new AudioAnalysisSnapshot(segments, peak);
    }

    private static float peakLevel(short[] samples) {
        float peak = 0.0f;
        for (short sample : samples) {
            // A sample of -32768 scales slightly above 1.0, so the peak can exceed 1.
            peak = Math.max(peak, Math.abs(sample / 32767.0f));
        }
        return peak;
    }

    private static int highestPowerOfTwo(int value) {
        if (value <= 0) {
            return 0;
        }
        return Integer.highestOneBit(value);
    }

    private static int bandIndex(float ratio, int spectrumBins) {
        // Curve band edges so more bars cover the low and mid frequencies.
        float warped = (float) Math.pow(Math.max(0.0f, Math.min(1.0f, ratio)), 1.85f);
        // Clamped to at least 1 so the skipped bin 0 is never used; with 128 bins a ratio of 0.5
        // warps to about 0.277 and maps to bin 35.
        return Math.max(1, Math.min(spectrumBins - 1, Math.round(warped * (spectrumBins - 1))));
    }
}
